/*
 * Shows multi-device information with two exits: set up opens MultiDeviceSettingsActivity flagged
 * as on-boarding and keeps this screen on the back stack, while skip goes to HistoryActivity and
 * clears the task.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;

/**
 * Activity that informs the user about multi-device support and offers to set it up or skip.
 */
public class MultiDeviceInfoActivity extends GFActivity {
	/**
	 * Extra key under which the set-up button passes true to MultiDeviceSettingsActivity.
	 */
	public static String MULTI_DEVICE_ON_BOARDING = "multiDeviceOnBoarding";
	private TextView setUpTextView;
	private TextView skipTextView;
	private FrameLayout voteOnFeaturesButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multideviceinfo);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The logo is removed and up navigation disabled, so the toolbar shows only the title.
		toolbar.setLogo(null);
		toolbar.setTitle(getString(R.string.multideviceinfoactivity_ab_title));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		//Set up onclick for the "Set up" textview
		setUpTextView = (TextView) findViewById(R.id.multideviceinfoactivity_setup_button);
		setUpTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MultiDeviceInfoActivity.this, MultiDeviceSettingsActivity.class);
				intent.putExtra(MULTI_DEVICE_ON_BOARDING, true);
				startActivity(intent);
			}
		});
		//Skip sends the user to history
		skipTextView = (TextView) findViewById(R.id.multideviceinfoactivity_skip_button);
		skipTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MultiDeviceInfoActivity.this, HistoryActivity.class);
				// Clearing the task means back from history cannot reach this screen or any
				// earlier one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}
}
