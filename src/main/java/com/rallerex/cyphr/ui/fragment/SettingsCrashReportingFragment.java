/*
 * Backs the crash-reporting setting. The fragment itself only inflates a static layout, while the
 * static setupSwitch binds an action-bar Switch in a menu to the current user's crash-reporting
 * flag. Any toggle of that switch is sent on to the user-management object.
 */
package com.rallerex.cyphr.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.User;

/**
 * This extends Fragment directly rather than SettingsDetailFragment, so it has no root field and
 * does not request an options menu itself.
 */
public class SettingsCrashReportingFragment extends Fragment {


    /**
     * The caller must pass a menu that contains the switch menu item, and that item's action view
     * must hold action_bar_switch; otherwise a lookup returns null and a call on it throws.
     */
    public static void setupSwitch(Menu menu) {

        MenuItem switchItem = menu.findItem(R.id.settings_activity_actionbar_switch_menuitem);
        Switch onOff = (Switch) switchItem.getActionView().findViewById(R.id.action_bar_switch);
        // Take care of the state of the Switch
        User user = User.getCurrentUser(GFApplication.getInstance().getController());
        // With no current user, the switch keeps its default state and gets no listener, so
        // toggling it changes nothing.
        if (user != null) {
            boolean crashReportingState = user.getCrashReportingEnabled();
            // The stored state is applied before the listener is attached, so setting up the
            // switch does not write the same value back.
            onOff.setChecked(crashReportingState);
            onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    GFApplication.getInstance().getController().getUserMgMtUI()
                            .setCrashReportingEnabled(isChecked);

                }
            });
        }

    }

    public static Fragment newInstance() {
        SettingsCrashReportingFragment sFragment = new SettingsCrashReportingFragment();
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_crashreportingsetting, container, false);
    }

}
