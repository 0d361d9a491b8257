/*
 * Shows the app's version and opens the licenses screen when its row is tapped. In dual-pane mode
 * the licenses fragment replaces the content of the settings_detail container in the same
 * activity; otherwise SettingsDetailActivity is started with the LICENSE_DETAIL screen id. The
 * version text is built once in onCreateView from the package manager.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;

public class SettingsAboutFragment extends SettingsDetailFragment {

    private TextView versionNumber;

    /**
     * Only the dual-pane flag is stored as an argument.
     */
    static public Fragment newInstance(boolean isDualPane){
        SettingsAboutFragment sFragment = new SettingsAboutFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is then cast to GFActivity to set the title, so this fragment needs a
        // GFActivity host.
        root = inflater.inflate(R.layout.activity_aboutsettings, container, false);

        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.settings_about_action_bar_title));

        versionNumber = (TextView) findViewById(R.id.aboutsettings_version_info);
        versionNumber.setText(formatAppVersion());

        View licenses = findViewById(R.id.settings_about_licences_bar);
        licenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsDualPane){
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail, SettingsLicenseFragment.newInstance()).commit();
                }
                else {
                    Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                    intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailActivity.SettingsDetailScreens.LICENSE_DETAIL);
                    startActivity(intent);
                }
            }
        });

        return root;
    }

    /**
     * Joins versionName and versionCode with a dot, for example "2.1" and 45 give "2.1.45"; if the
     * package lookup fails, the stack trace is printed and an empty string is shown.
     */
    private String formatAppVersion() {
        PackageInfo packageInfo;
        String s = "";
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            s = packageInfo.versionName + "." + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return s;
    }
}
