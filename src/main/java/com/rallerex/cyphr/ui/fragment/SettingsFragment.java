/*
 * Builds the top-level settings list, whose entries each open a detail screen by calling
 * SettingsActivity.switchSettingsFragment with a SettingsDetailScreens value and the dual-pane
 * flag. onCreate keeps the host activity, and onCreateView inflates the layout, looks up every bar
 * and attaches the click handlers. The crash-reporting switch is loaded from the current user and
 * writes changes back through user management. onResume resets the action bar title and the
 * multi-device label from the current user's operation mode, so the label reflects mode changes
 * made while this screen was hidden.
 */
package com.rallerex.cyphr.ui.fragment;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.model.UserOperationMode;
import com.rallerex.cyphr.ui.activity.SettingsActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity.SettingsDetailScreens;

public class SettingsFragment extends Fragment {

	/**
	 * Key under which newInstance stores the dual-pane flag in the arguments bundle; onCreateView
	 * reads it back.
	 */
	public static String DUAL_PANE_FLAG = "DualPaneFlag";

	/** User management used to read the current user's settings. */
	UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();

	private Menu mOptionsMenu;

	/** Root view of this fragment. */
	private View root;

	/** Main activity that contains this fragment. */
	private SettingsActivity mActivity;

	// Layout components
	private LinearLayout multiDeviceBarLayout;
	private TextView multiDeviceValue;

	private RelativeLayout notificationsBarLayout;
	private RelativeLayout accountBarLayout;
	private RelativeLayout aboutBarLayout;
	private RelativeLayout helpBarLayout;
	private RelativeLayout forumsBarLayout;
	private RelativeLayout mediaSettingsBarLayout;
	private RelativeLayout cyphrAppsBarLayout;
	private RelativeLayout moreProductsBarLayout;
	private RelativeLayout takeBackInternetBarLayout;
	private RelativeLayout helpImproveBarLayout;
	private RelativeLayout lockScreenBarLayout;
	private RelativeLayout crashReportingBarLayout;
	private SwitchCompat crashReportingSwitch;
	private RelativeLayout spreadTheWordBarLayout;
	private TextView logoutButton;

	/** Log out dialog. */
	private AlertDialog logoutDialog;
	private TextView logoutDialogInfo;
	private RelativeLayout logoutDialogInfoLayout;
	private ProgressBar logoutDialogProgressBar;
	private View logoutDialogView;

	/**
	 * Set from the arguments in onCreateView and passed unchanged with every screen switch this
	 * fragment makes.
	 */
	public boolean mIsDualPane = false;

	/**
	 * The flag goes into the arguments bundle rather than straight into a field because Android
	 * restores arguments when it recreates a fragment, while plain fields start over at their
	 * defaults.
	 */
	public static Fragment newInstance(boolean isDualPane) {
		SettingsFragment sFragment = new SettingsFragment();

		Bundle b = new Bundle();
		b.putBoolean(DUAL_PANE_FLAG, isDualPane);
		sFragment.setArguments(b);

		return sFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a SettingsActivity or this cast throws; every click handler and
		// onResume rely on mActivity being set here.
		mActivity = (SettingsActivity) getActivity();
	}

	/**
	 * Works only after onCreateView has assigned root; called earlier, root is still null and this
	 * throws.
	 */
	private View findViewById(int id) {
		return root.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The default of false covers only a missing key; a fragment built without newInstance has
		// no arguments bundle, and getArguments() then returns null.
		mIsDualPane = getArguments().getBoolean(DUAL_PANE_FLAG, false);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		root = inflater.inflate(R.layout.activity_settings, container, false);

		User user = User.getCurrentUser(GFApplication.getInstance().getController());  // may return null

		// Fetches user management again when the view is created, replacing the instance taken
		// when the fragment object was built.
		userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();

		notificationsBarLayout = (RelativeLayout) findViewById(
				R.id.settings_notifications_bar);

        mediaSettingsBarLayout = (RelativeLayout) findViewById(
                R.id.settings_media_bar);

		multiDeviceBarLayout = (LinearLayout) findViewById(
				R.id.settings_multi_device_bar);
		lockScreenBarLayout = (RelativeLayout) findViewById(
				R.id.settings_lock_screen_bar);

		crashReportingBarLayout= (RelativeLayout) findViewById(
				R.id.settings_crashreporting_bar);

		spreadTheWordBarLayout = (RelativeLayout) findViewById(
				R.id.settings_spreadtheword_bar);

		helpImproveBarLayout = (RelativeLayout) findViewById(
				R.id.settings_helpimprovecyphr_bar);

		forumsBarLayout = (RelativeLayout) findViewById(R.id.settings_forums_bar);
		cyphrAppsBarLayout = (RelativeLayout) findViewById(R.id.settings_cyphrapps_bar);
		moreProductsBarLayout = (RelativeLayout) findViewById(R.id.settings_moreproducts_bar);
		takeBackInternetBarLayout = (RelativeLayout) findViewById(R.id.settings_takebackinternet_bar);

		accountBarLayout = (RelativeLayout) findViewById(
				R.id.settings_account_bar);
		aboutBarLayout = (RelativeLayout) findViewById(R.id.settings_about_bar);
		helpBarLayout = (RelativeLayout) findViewById(R.id.settings_help_bar);
		multiDeviceValue = (TextView) findViewById(
				R.id.settings_multi_device_value);
		crashReportingSwitch = (SwitchCompat)
			findViewById(R.id.settings_crashreporting_switch);
		logoutButton = (TextView) findViewById(R.id.settings_logout_button);

		// Notifications
		notificationsBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.switchSettingsFragment(
						SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL, mIsDualPane);
			}
		});

        // Media Settings
        mediaSettingsBarLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.switchSettingsFragment(
                                SettingsDetailScreens.MEDIA_SETTINGS_DETAIL, mIsDualPane);
                    }
                });

		// Multi-device screen
		multiDeviceBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current user on each click, so a mode change is honoured without
				// rebuilding the view: SINGLE_DEVICE opens the info screen, and any other mode
				// opens the multi-device settings screen.
				if (userMgMt.getCurrentUser().getOperationModeEnum()
						== UserOperationMode.SINGLE_DEVICE) {
					mActivity.switchSettingsFragment(
							SettingsDetailScreens.MULTI_DEVICE_INFO_DETAIL, mIsDualPane);
				} else {
					mActivity.switchSettingsFragment(SettingsDetailScreens
							.MULTI_DEVICE_SETTINGS_DETAIL, mIsDualPane);
				}
			}
		});

		lockScreenBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.LOCK_SCREEN_SETTINGS_DETAIL);
			}
		});

		crashReportingSwitch = (SwitchCompat)
			findViewById(R.id.settings_crashreporting_switch);
		// With no current user the switch keeps its layout default and gets no listener, so
		// toggling it changes nothing stored.
		if (user != null) {
            boolean crashReportingEnabled = user.getCrashReportingEnabled();
            // The switch is checked before the listener is attached, so loading the saved value
            // does not fire a write back.
            crashReportingSwitch.setChecked(crashReportingEnabled);
            crashReportingSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean enable) {
                        // The new value goes through user management, and update is then called on
                        // the User loaded when this view was created.
                        GFApplication.getInstance().getController()
                                .getUserMgMtUI()
                                .setCrashReportingEnabled(enable);
                        user.update();
                    }
                });
        }

		spreadTheWordBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.SPREAD_THE_WORD_DETAIL);
			}
		});

		helpImproveBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.IMPROVE_CYPHR_DETAIL);
			}
		});

		// Cyphr Apps screen
		cyphrAppsBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.CYPHR_APPS_DETAIL);
			}
		});

		// More products info screen
		moreProductsBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.MORE_PRODUCTS_DETAIL);
			}
		});

		// Take back the internet info screen
		takeBackInternetBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.TAKE_BACK_INTERNET_DETAIL);
			}
		});

		// Account Screen
		accountBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.ACCOUNT_DETAIL);
			}
		});

		// About Screen
		aboutBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.ABOUT_DETAIL);
			}
		});

		// Help Screen
		helpBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.HELP_DETAIL);
			}
		});

		// Forums Screen
		forumsBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchScreen(SettingsDetailScreens.FORUM_DETAIL);
			}
		});

		// Show the log out dialog
		logoutButton.setOnClickListener(new View.OnClickListener() {
			// The log-out dialog is built and shown by the activity, which is the same host object
			// as mActivity.
			@Override
			public void onClick(View v) {
				((SettingsActivity) getActivity()).createLogOutDialog();
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

        // The title is set on every resume, so it is restored after a detail screen has changed
        // it.
        ActionBar actionBar = mActivity.getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings_title));

		GFLog.log("SettingsFragment",
				"multi device mode: " + userMgMt.getCurrentUser().getOperationModeEnum());
		// Uses the same test as the multi-device click handler: SINGLE_DEVICE shows "disabled" and
		// any other mode shows "enabled".
		if (userMgMt.getCurrentUser().getOperationModeEnum() ==
                UserOperationMode.SINGLE_DEVICE) {
			multiDeviceValue.setText(R.string.settings_disabled);
		} else {
			multiDeviceValue.setText(R.string.settings_enabled);
		}
	}

	@SuppressWarnings("unused")
	private String formatAppVersion() {
		String s = "";

		  try {
			    PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			    s = packageInfo.versionName + "." + packageInfo.versionCode;
			    
			} catch (PackageManager.NameNotFoundException e) {
			    e.printStackTrace();
			}
		  
		  return s;
	}

	/** Opens the given settings detail screen. */
	private void switchScreen(SettingsDetailScreens settingsType) {
		mActivity.switchSettingsFragment(settingsType, mIsDualPane);
	}
}
