package com.rallerex.cyphr.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.SettingsActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.rallerex.cyphr.ui.fragment.SettingsAboutFragment;
import com.rallerex.cyphr.ui.fragment.SettingsAccountFragment;
import com.rallerex.cyphr.ui.fragment.SettingsCyphrAppsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsForumsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsHelpFragment;
import com.rallerex.cyphr.ui.fragment.SettingsImproveCyphrFragment;
import com.rallerex.cyphr.ui.fragment.SettingsLockScreenFragment;
import com.rallerex.cyphr.ui.fragment.SettingsMediaFragment;
import com.rallerex.cyphr.ui.fragment.SettingsMoreProductsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsMultiDeviceInfoFragment;
import com.rallerex.cyphr.ui.fragment.SettingsNotificationsFragment;
import com.rallerex.cyphr.ui.fragment.SettingsSpreadTheWordFragment;
import com.rallerex.cyphr.ui.fragment.SettingsTakeBackInternetFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void everyEntryOfTheSettingsListOpensItsScreen() {
        Accounts.signUp(Accounts.newEmail());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] bars = {R.id.settings_notifications_bar, R.id.settings_media_bar, R.id.settings_multi_device_bar,
                R.id.settings_lock_screen_bar, R.id.settings_spreadtheword_bar, R.id.settings_helpimprovecyphr_bar,
                R.id.settings_cyphrapps_bar, R.id.settings_moreproducts_bar, R.id.settings_takebackinternet_bar,
                R.id.settings_account_bar, R.id.settings_about_bar, R.id.settings_help_bar, R.id.settings_forums_bar};
        Class<?>[] screens = {SettingsNotificationsFragment.class, SettingsMediaFragment.class,
                SettingsMultiDeviceInfoFragment.class, SettingsLockScreenFragment.class,
                SettingsSpreadTheWordFragment.class, SettingsImproveCyphrFragment.class,
                SettingsCyphrAppsFragment.class, SettingsMoreProductsFragment.class,
                SettingsTakeBackInternetFragment.class, SettingsAccountFragment.class, SettingsAboutFragment.class,
                SettingsHelpFragment.class, SettingsForumsFragment.class};
        for (int i = 0; i < bars.length; i++) {
            settings.findViewById(bars[i]).performClick();
            Intent next = shadowOf(settings).getNextStartedActivity();
            SettingsDetailActivity detail = Robolectric.buildActivity(SettingsDetailActivity.class, next).setup().get();
            Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.settings_detail);
            assertEquals(screens[i], shown.getClass());
            assertEquals(true, shown.isResumed());
        }
    }
}
