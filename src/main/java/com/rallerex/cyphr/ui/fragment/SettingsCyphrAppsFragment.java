package com.rallerex.cyphr.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.GFActivity;

public class SettingsCyphrAppsFragment extends SettingsDetailFragment {
    /**
     * These four rows are looked up in onCreateView and held here; they are not read anywhere else
     * in the class.
     */
    private RelativeLayout ios, mac, windows, web;

    public static Fragment newInstance(boolean isDualPane) {
        SettingsCyphrAppsFragment sFragment = new SettingsCyphrAppsFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // root must be assigned before the findViewById calls below, because the base helper
        // searches root.
        root = inflater.inflate(R.layout.activity_cyphrappssettings, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.cyphrapps_action_bar_title));
        ios = (RelativeLayout) findViewById(R.id.cyphrapps_ios_layout);
        mac = (RelativeLayout) findViewById(R.id.cyphrapps_mac_layout);
        windows = (RelativeLayout) findViewById(R.id.cyphrapps_windows_layout);
        web = (RelativeLayout) findViewById(R.id.cyphrapps_web_layout);
        return root;
    }

}
