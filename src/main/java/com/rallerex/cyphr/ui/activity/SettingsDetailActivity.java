/*
 * Shows one settings detail screen full-screen, chosen by the SettingsDetailScreens value that the
 * launching intent carries under SETTINGS_DETAIL_SCREEN. onCreate reads that value into the static
 * currentScreen, builds the matching fragment through newDetailFragment and places it in the
 * settings_detail container. The options-menu callbacks then read currentScreen. Only the
 * notifications screen inflates a menu, and onPrepareOptionsMenu wires its toolbar switch to the
 * current user's notification setting and to the shown fragment. handleError lets the base class
 * handle an error first, then turns off the progress indicator of the bug report, contact support
 * or account fragment when the error belongs to it.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.fragment.LockScreenFragment;
import com.rallerex.cyphr.ui.fragment.SettingsAboutFragment;
import com.rallerex.cyphr.ui.fragment.SettingsAccountFragment;
import com.rallerex.cyphr.ui.fragment.SettingsBugReportFragment;
import com.rallerex.cyphr.ui.fragment.SettingsContactSupportFragment;
import com.rallerex.cyphr.ui.fragment.SettingsContactSupportSentFragment;
import com.rallerex.cyphr.ui.fragment.SettingsCyphrAppsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsDisplayNameFragment;
import com.rallerex.cyphr.ui.fragment.SettingsFeedBackSentFragment;
import com.rallerex.cyphr.ui.fragment.SettingsForumsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsHelpFragment;
import com.rallerex.cyphr.ui.fragment.SettingsImproveCyphrFragment;
import com.rallerex.cyphr.ui.fragment.SettingsLicenseFragment;
import com.rallerex.cyphr.ui.fragment.SettingsLockScreenFragment;
import com.rallerex.cyphr.ui.fragment.SettingsMediaFragment;
import com.rallerex.cyphr.ui.fragment.SettingsMoreProductsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsMultiDeviceInfoFragment;
import com.rallerex.cyphr.ui.fragment.SettingsMultiDeviceSettingsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsNotificationsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsPublicKeyFragment;
import com.rallerex.cyphr.ui.fragment.SettingsSpreadTheWordFragment;
import com.rallerex.cyphr.ui.fragment.SettingsTakeBackInternetFragment;
import com.rallerex.cyphr.ui.fragment.SettingsUpcomingFeaturesFragment;
import com.rallerex.cyphr.ui.fragment.SettingsVoteOnFeaturesFragment;

public class SettingsDetailActivity extends GFActivity
        implements SettingsNotificationsFragment.NotificationFragmentChangedListener {

    public static final String SETTINGS_DETAIL_SCREEN = "SettingsDetailScreen";

    /**
     * Static, so every instance shares it and the most recently created activity's screen wins;
     * the menu callbacks compare against this value rather than against the fragment actually
     * shown.
     */
    protected static SettingsDetailScreens currentScreen;
    /**
     * Kept so onPrepareOptionsMenu can hand the same fragment instance to the notification switch;
     * it holds a SettingsNotificationsFragment whenever currentScreen is
     * NOTIFICATION_SETTINGS_DETAIL.
     */
    private Fragment detailFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_detail);

        // Add the switch to the Toolbar if we are a version < 21
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Below API 21 a SwitchCompat themed with ToolbarSwitchStyle is added to the toolbar at
        // the right, vertically centred, hidden and given the id master_switch, so code looking up
        // that id finds it in the toolbar on those versions. On API 21 and up the toolbar gets no
        // extra view here.
        if (Build.VERSION.SDK_INT < 21) {
            GFLog.log("appcompat", "SettingsDetailActivity, version: " + Build.VERSION.SDK_INT);
            Context context = new ContextThemeWrapper(SettingsDetailActivity.this, R.style.ToolbarSwitchStyle);
            SwitchCompat switchCompat = new SwitchCompat(context);
            switchCompat.setId(R.id.master_switch);
            switchCompat.setVisibility(View.GONE);
            toolbar.addView(switchCompat, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        }

        // The toolbar is installed as the support action bar first so the next line configures it;
        // the up arrow it enables arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get the screen helper enum out of the intent
        currentScreen = (SettingsDetailScreens) getIntent().getSerializableExtra(SETTINGS_DETAIL_SCREEN);
        // The extra must be present, because newDetailFragment switches on it and a null enum in a
        // Java switch throws NullPointerException.
        detailFragment = newDetailFragment(currentScreen);

        // Runs on every onCreate, including recreation, so a fragment the fragment manager
        // restored into settings_detail is replaced by a fresh one built from the intent.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail, detailFragment)
                .commit();
    }

    /** The fragment of a detail screen; SettingsActivity shows it in its own detail pane too. */
    static Fragment newDetailFragment(SettingsDetailScreens currentScreen) {
        // Each of the enum's constants has a case below, so the method returns null only if a
        // constant is added without one.
        Fragment detailFragment = null;
        // based on the enum, load the appropriate fragment into the activity
        switch (currentScreen) {
            case MULTI_DEVICE_INFO_DETAIL:
                detailFragment = SettingsMultiDeviceInfoFragment.newInstance(false);
                break;
            case MULTI_DEVICE_SETTINGS_DETAIL:
                detailFragment = SettingsMultiDeviceSettingsFragment.newInstance(false);
                break;
            case MEDIA_SETTINGS_DETAIL:
                detailFragment = SettingsMediaFragment.newInstance(false);
                break;
            case NOTIFICATION_SETTINGS_DETAIL:
                detailFragment = SettingsNotificationsFragment.newInstance(false);
                break;
            case LOCK_SCREEN_SETTINGS_DETAIL:
                detailFragment = SettingsLockScreenFragment.newInstance(false);
                break;
            // The constant names and the lock screen types do not pair up by name:
            // LOCK_SCREEN_CHANGE_PASSCODE opens CHANGE_PASSCODE_OLD, while
            // LOCK_SCREEN_ENTER_PASSCODE opens CHANGE_PASSCODE_FIRST.
            case LOCK_SCREEN_CHANGE_PASSCODE:
                detailFragment = LockScreenFragment.newInstance(false, LockScreenFragment.LockScreenType.CHANGE_PASSCODE_OLD);
                break;
            case LOCK_SCREEN_ENTER_PASSCODE:
                detailFragment = LockScreenFragment.newInstance(false, LockScreenFragment.LockScreenType.CHANGE_PASSCODE_FIRST);
                break;
            case SPREAD_THE_WORD_DETAIL:
                detailFragment = SettingsSpreadTheWordFragment.newInstance(false);
                break;
            case MORE_PRODUCTS_DETAIL:
                detailFragment = SettingsMoreProductsFragment.newInstance(false);
                break;
            case ABOUT_DETAIL:
                detailFragment = SettingsAboutFragment.newInstance(false);
                break;
            case LICENSE_DETAIL:
                detailFragment = SettingsLicenseFragment.newInstance();
                break;
            case IMPROVE_CYPHR_DETAIL:
                detailFragment = SettingsImproveCyphrFragment.newInstance(false);
                break;
            case HELP_DETAIL:
                detailFragment = SettingsHelpFragment.newInstance(false);
                break;
            case FORUM_DETAIL:
                detailFragment = SettingsForumsFragment.newInstance(false);
                break;
            case TAKE_BACK_INTERNET_DETAIL:
                detailFragment = SettingsTakeBackInternetFragment.newInstance(false);
                break;
            case ACCOUNT_DETAIL:
                detailFragment = SettingsAccountFragment.newInstance(false);
                break;
            case PUBLIC_KEY_DETAIL:
                // The public key is read when the fragment is created, through the current user
                // and that user's current key with no null checks, so this screen needs a
                // logged-in user who already has a key.
                detailFragment = SettingsPublicKeyFragment.newInstance(false, GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getCurrentKey().getPublicKey());
                break;
            case DISPLAY_NAME_DETAIL:
                detailFragment = SettingsDisplayNameFragment.newInstance(false);
                break;
            case CYPHR_APPS_DETAIL:
                detailFragment = SettingsCyphrAppsFragment.newInstance(false);
                break;
            case REPORT_BUG_DETAIL:
                detailFragment = SettingsBugReportFragment.newInstance(false);
                break;
            case FEEDBACK_SENT:
                detailFragment = SettingsFeedBackSentFragment.newInstance(false);
                break;
            case CONTACT_SUPPORT_SENT:
                detailFragment = SettingsContactSupportSentFragment.newInstance(false);
                break;
            case CONTACT_SUPPORT_DETAIL:
                detailFragment = SettingsContactSupportFragment.newInstance(false);
                break;
            case UPCOMING_FEATURES:
                detailFragment = SettingsUpcomingFeaturesFragment.newInstance(false);
                break;
            case VOTE_ON_FEATURES:
                detailFragment = SettingsVoteOnFeaturesFragment.newInstance(false);
                break;
        }
        return detailFragment;
    }

    @Override
    public void informNotificationFragmentUpdated() {
    }

    /**
     * Passed through the intent as a Serializable extra. Each constant needs a matching case in
     * newDetailFragment.
     */
    public enum SettingsDetailScreens {
        MEDIA_SETTINGS_DETAIL,
        MULTI_DEVICE_INFO_DETAIL,
        MULTI_DEVICE_SETTINGS_DETAIL,
        NOTIFICATION_SETTINGS_DETAIL,
        LOCK_SCREEN_SETTINGS_DETAIL,
        LOCK_SCREEN_ENTER_PASSCODE,
        LOCK_SCREEN_CHANGE_PASSCODE,
        SPREAD_THE_WORD_DETAIL,
        MORE_PRODUCTS_DETAIL,
        ABOUT_DETAIL,
        LICENSE_DETAIL,
        IMPROVE_CYPHR_DETAIL,
        HELP_DETAIL,
        FORUM_DETAIL,
        TAKE_BACK_INTERNET_DETAIL,
        ACCOUNT_DETAIL,
        PUBLIC_KEY_DETAIL,
        DISPLAY_NAME_DETAIL,
        CYPHR_APPS_DETAIL,
        REPORT_BUG_DETAIL,
        FEEDBACK_SENT,
        CONTACT_SUPPORT_DETAIL,
        CONTACT_SUPPORT_SENT,
        UPCOMING_FEATURES, 
        VOTE_ON_FEATURES
    }

    /**
     * The menu is chosen by the static currentScreen. Only the notifications screen inflates
     * menu_notificationsettings and returns true so the menu is shown; every other screen defers
     * to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnVal;

        // set up the action bar for the header if there is one
        if (currentScreen == SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_notificationsettings, menu);
            returnVal = true;

        } else {
            returnVal = super.onCreateOptionsMenu(menu);
        }

        return returnVal;
    }

    /**
     * Finds the switch inside the action view of the notifications menu item, sets it from the
     * current user's stored flag, then attaches the listener; attaching after setChecked keeps the
     * initial state from calling setNotificationsEnabled. With no current user the switch keeps
     * its default state and gets no listener. Each toggle stores the new value through the user
     * management controller and then enables or disables all of the fragment's controls to match.
     */
    protected static void setupNotificationSwitch(Menu menu, final SettingsNotificationsFragment fragment) {
        // setup the notification switch on the action bar
        MenuItem theMenuItem = menu.findItem(R.id.notificationssettings_activity_actionbar_switch_menuitem);
        View v = theMenuItem.getActionView();
        Switch master_switch = (Switch) v.findViewById(R.id.action_bar_switch);

        User user = User.getCurrentUser(GFApplication.getInstance().getController());
        if (user != null) {
            boolean notificationsState = user.getNotifications();
            master_switch.setChecked(notificationsState);
            master_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    GFApplication.getInstance().getController().getUserMgMtUI().setNotificationsEnabled(isChecked);
                    fragment.enableAll(isChecked);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // This callback can run more than once, so each time the switch is re-read from the user
        // and its listener replaced. The cast holds because NOTIFICATION_SETTINGS_DETAIL always
        // builds a SettingsNotificationsFragment in newDetailFragment.
        if (currentScreen == SettingsDetailScreens.NOTIFICATION_SETTINGS_DETAIL) {
            setupNotificationSwitch(menu, (SettingsNotificationsFragment) detailFragment);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void handleError(GFError gfError) {
        super.handleError(gfError);

        Fragment currentFragment;
        // Looked up from the container, so nothing happens when a different fragment is shown.
        // Each error id is paired with one fragment type: USER_BUG_REPORT_ERROR with
        // SettingsBugReportFragment, USER_CONTACT_SUPPORT_ERROR with
        // SettingsContactSupportFragment and USER_REQUEST_WEBPANEL_ERROR with
        // SettingsAccountFragment.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.settings_detail);

        if (gfError.getErrorId() == GFError.GFErrorID.USER_BUG_REPORT_ERROR &&
                currentFragment instanceof SettingsBugReportFragment) {
            ((SettingsBugReportFragment) currentFragment).showProgress(false);
        }

        if (gfError.getErrorId() == GFError.GFErrorID.USER_CONTACT_SUPPORT_ERROR &&
                (getSupportFragmentManager().findFragmentById(R.id.settings_detail)
                        instanceof SettingsContactSupportFragment)) {

            ((SettingsContactSupportFragment) currentFragment).showProgress(false);
        }

        if (gfError.getErrorId() == GFError.GFErrorID.USER_REQUEST_WEBPANEL_ERROR &&
                (getSupportFragmentManager().findFragmentById(R.id.settings_detail)
                        instanceof SettingsAccountFragment)) {
            ((SettingsAccountFragment) currentFragment).showProgress(false);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow hides the soft keyboard before finishing. Every item returns true, so no
        // selection reaches the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finish();
                break;
            default:
                break;
        }

        return true;
    }
}
