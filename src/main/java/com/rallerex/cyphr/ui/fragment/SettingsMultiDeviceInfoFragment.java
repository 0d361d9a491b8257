/*
 * Presents the multi-device introduction page with a set-up button and a skip button. Set-up moves
 * on to the multi-device settings screen. When dual-pane it replaces the settings detail pane;
 * otherwise it starts a SettingsDetailActivity with the MULTI_DEVICE_SETTINGS_DETAIL screen. Skip
 * triggers the activity's back handling.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;

public class SettingsMultiDeviceInfoFragment extends SettingsDetailFragment {

    private TextView setUpTextView;
    private TextView skipTextView;
    public static String MULTI_DEVICE_ON_BOARDING = "multiDeviceOnBoarding";

    public static Fragment newInstance(boolean isDualPane) {
        SettingsMultiDeviceInfoFragment sFragment = new SettingsMultiDeviceInfoFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_multideviceinfo, container, false);


        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.multideviceinfoactivity_ab_title));

        setUpTextView = (TextView) findViewById(R.id.multideviceinfoactivity_setup_button);

        setUpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mIsDualPane) {
                    // The next fragment gets a literal true, which matches mIsDualPane inside this
                    // branch. The replace is not added to the back stack.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail,
                            SettingsMultiDeviceSettingsFragment.newInstance(true)).commit();
                } else {
                    Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                    intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN,
                            SettingsDetailActivity.SettingsDetailScreens.MULTI_DEVICE_SETTINGS_DETAIL);
                    startActivity(intent);
                }
            }
        });

        skipTextView = (TextView) findViewById(R.id.multideviceinfoactivity_skip_button);
        skipTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip relies on the activity's back handling, so where it leads depends on the
                // activity and its back stack, not on this fragment.
                getActivity().onBackPressed();
            }
        });
        return root;
    }
}
