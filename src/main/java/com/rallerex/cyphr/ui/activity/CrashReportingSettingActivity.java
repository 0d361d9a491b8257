/*
 * Shows a screen whose action bar holds a switch for the current user's crash reporting setting.
 * onCreateOptionsMenu inflates the menu that carries the switch. onPrepareOptionsMenu then finds
 * the switch, sets it from the stored user setting and forwards each toggle to the user manager.
 */
package com.rallerex.cyphr.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.User;

public class CrashReportingSettingActivity extends GFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crashreportingsetting);
        setGFActionBar(getString(R.string.crashreportsetting_activity_title));

    }

    protected void setupSwitch(Menu menu) {

        MenuItem actionBarMenu = menu.findItem(R.id.crashreportingsettings_activity_actionbar_switch_menuitem);
        final Switch onOff = (Switch) actionBarMenu.getActionView().findViewById(R.id.action_bar_switch);
        User user = User.getCurrentUser(GFApplication.getInstance().getController());

        // With no current user, the switch is left as inflated and no listener is attached.
        if (user != null) {
            boolean crashReportingState = user.getCrashReportingEnabled();
            // The stored value is applied before this listener is attached, so setting it does not
            // call back through the new listener.
            onOff.setChecked(crashReportingState);
            onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    GFApplication.getInstance().getController().getUserMgMtUI().setCrashReportingEnabled(isChecked);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupSwitch(menu);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_crashreportsettings, menu);
        return true;
    }


}
