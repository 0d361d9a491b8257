/*
 * Shows the licenses screen as an expandable list whose groups and rows come from LicenseAdapter,
 * and sets the title through the host GFActivity. newInstance puts no arguments on this fragment.
 */
package com.rallerex.cyphr.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.list.LicenseAdapter;

public class SettingsLicenseFragment extends SettingsDetailFragment {

	public static Fragment newInstance() {
		SettingsLicenseFragment sFragment = new SettingsLicenseFragment();
		return sFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.activity_settings_license, container, false);

		((GFActivity)getActivity()).setGFActionBar(getString(R.string.settings_about_licenses));

		ExpandableListView expListView = (ExpandableListView)findViewById(R.id.lvExp);
		// A new adapter is built each time the view is created, using the host activity as its
		// context.
		ExpandableListAdapter listAdapter = new LicenseAdapter(getActivity());
		expListView.setAdapter(listAdapter);
		return root;
	}

}
