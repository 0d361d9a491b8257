package com.rallerex.cyphr.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.LogOutCompletedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.ui.fragment.SettingsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsNotificationsFragment;
import com.squareup.otto.Subscribe;

/**
 * Hosts the settings list in settings_master. Where two panes fit the layout also has
 * settings_detail and details open there; otherwise each detail opens in SettingsDetailActivity.
 */
public class SettingsActivity extends GFActivity
        implements SettingsNotificationsFragment.NotificationFragmentChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_main);
        setGeneralActionBar();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_master,
                    SettingsFragment.newInstance(findViewById(R.id.settings_detail) != null)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    public void switchSettingsFragment(SettingsDetailActivity.SettingsDetailScreens screen, boolean isDualPane) {
        if (isDualPane) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail,
                    SettingsDetailActivity.newDetailFragment(screen)).commit();
        } else {
            Intent intent = new Intent(this, SettingsDetailActivity.class);
            intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, screen);
            startActivity(intent);
        }
    }

    public void createLogOutDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.settings_logout_dialog_text)
                .setPositiveButton(R.string.settings_logout_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getController().getUserMgMtUI().logOutUser();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    @Subscribe
    public void onLogOutCompleted(LogOutCompletedEvent event) {
        Intent intent = new Intent(this, LoginScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void informNotificationFragmentUpdated() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
