package com.rallerex.cyphr.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.fragment.SettingsMultiDeviceSettingsFragment;

/**
 * Hosts the multi-device settings (passphrase and retention) during on-boarding.
 */
public class MultiDeviceSettingsActivity extends GFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multidevicesettings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.multidevicesettings_container,
                    SettingsMultiDeviceSettingsFragment.newInstance(false)).commit();
        }
    }
}
