/*
 * Robolectric tests that drive the settings screens against the server used by TestSupport, each
 * starting from a freshly signed-up account. The helpers chain together: click returns the intent
 * a screen starts, open turns that intent or a screen enum into a resumed SettingsDetailActivity,
 * and shown reads the fragment in its settings_detail container, so navigation is traced by
 * nesting open(click(...)). Other checks read back what reached the server, either as posted
 * bodies through post or through Accounts.request, or what the local User model holds.
 */
package com.rallerex.cyphr.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.TestSupport;
import com.rallerex.cyphr.comm.models.gpb.AccountResponseProto.AccountResponse;
import com.rallerex.cyphr.manager.UriMgMt;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.activity.LoginScreenActivity;
import com.rallerex.cyphr.ui.activity.SettingsActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity.SettingsDetailScreens;
import com.rallerex.cyphr.ui.fragment.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import static com.rallerex.cyphr.TestSupport.controller;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The screen is passed only as the SETTINGS_DETAIL_SCREEN extra; the overload below sets the
     * component.
     */
    static SettingsDetailActivity open(SettingsDetailScreens screen) {
        return open(new Intent().putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, screen));
    }

    static SettingsDetailActivity open(Intent intent) {
        // setClass replaces whatever component the intent carried, so an intent captured from
        // click is relaunched as SettingsDetailActivity with its extras kept.
        intent.setClass(controller().getContext(), SettingsDetailActivity.class);
        // setup() takes the activity through create, start and resume, so its fragments are
        // attached and resumed when it is returned.
        return Robolectric.buildActivity(SettingsDetailActivity.class, intent).setup().get();
    }

    static Fragment shown(SettingsDetailActivity a) {
        // findFragmentById gives null when the container is empty, and callers call getClass on
        // the result, so a missing screen fails with a NullPointerException rather than an
        // assertion.
        return a.getSupportFragmentManager().findFragmentById(R.id.settings_detail);
    }

    /** Clicks the view and returns the activity it starts, waiting for a server round trip if needed. */
    static Intent click(Activity a, int id) {
        // The click listener runs synchronously, but the start it triggers may follow a server
        // reply, hence the wait below.
        a.findViewById(id).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below can consume it; consuming
        // it keeps a later click on the same activity from reading this intent again.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void everyEntryOfTheSettingsListOpensItsScreen() {
        TestSupport.signUp(TestSupport.newEmail());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // bars and screens are parallel arrays: bar i must open screens[i], and both hold 13
        // entries.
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
        // The same SettingsActivity is clicked every time; because click consumes each started
        // intent, iteration i only sees the intent from bars[i].
        for (int i = 0; i < bars.length; i++) {
            Fragment detail = shown(open(click(settings, bars[i])));
            assertEquals(screens[i], detail.getClass());
            assertTrue(detail.isResumed());
        }
        // the screens the detail screens open in turn
        assertEquals(SettingsPublicKeyFragment.class, shown(open(click(open(SettingsDetailScreens.ACCOUNT_DETAIL), R.id.accountsettings_viewpublickey))).getClass());
        SettingsDetailActivity improve = open(SettingsDetailScreens.IMPROVE_CYPHR_DETAIL);
        // Voting takes two steps: the vote bar opens an intermediate detail screen, and that
        // screen's ok_button opens the vote screen.
        SettingsDetailActivity upcoming = open(click(improve, R.id.improvecyphr_vote_bar));
        assertEquals(SettingsVoteOnFeaturesFragment.class, shown(open(click(upcoming, R.id.ok_button))).getClass());
    }

    /**
     * Returns the UTF-8 body of the first file under stubDir/posts that contains text, or null.
     * listFiles returns null when the directory is missing, which is treated as no files. Files
     * are visited in no set order, so callers pass text unique to the run.
     */
    static String post(String text) throws Exception {
        File[] posts = new File(TestSupport.stubDir(), "posts").listFiles();
        for (File f : posts == null ? new File[0] : posts) {
            String body = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (body.contains(text)) return body;
        }
        return null;
    }

    @Test
    public void bugReportAndSupportMessageReachTheServerAndAnEmptyOneIsRefused() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.signUp(email);
        SettingsDetailActivity help = open(SettingsDetailScreens.HELP_DETAIL);

        SettingsDetailActivity bug = open(click(help, R.id.help_report_a_bug_bar));
        // Pressing OK with an empty message must start nothing; this is checked at once, without
        // waiting.
        bug.findViewById(R.id.ok_button).performClick();
        assertNull(shadowOf(bug).peekNextStartedActivity());
        // nanoTime makes the text unique, so post() finds this report and not one left by an
        // earlier run.
        String report = "bug " + System.nanoTime();
        ((EditText) bug.findViewById(R.id.message_body)).setText(report);
        ((EditText) bug.findViewById(R.id.email_address)).setText(email);
        assertEquals(SettingsFeedBackSentFragment.class, shown(open(click(bug, R.id.ok_button))).getClass());
        // The stored body must carry both the report text and the email entered with it.
        assertTrue(post(report).contains(email));

        SettingsDetailActivity support = open(click(help, R.id.help_contact_support_bar));
        String question = "question " + System.nanoTime();
        ((EditText) support.findViewById(R.id.message_body)).setText(question);
        ((EditText) support.findViewById(R.id.email_address)).setText(email);
        assertEquals(SettingsContactSupportSentFragment.class, shown(open(click(support, R.id.ok_button))).getClass());
        // For the support message only its arrival is checked, not the email in it.
        assertTrue(post(question) != null);
    }

    @Test
    public void accountScreenOpensTheWebPanelAndSavesTheDisplayName() throws Exception {
        String email = TestSupport.newEmail();
        User me = TestSupport.signUp(email);
        SettingsDetailActivity account = open(SettingsDetailScreens.ACCOUNT_DETAIL);

        // The web panel entry starts a view intent rather than a detail screen.
        Intent panel = click(account, R.id.accountsettings_webcontrolpanel);
        assertEquals(Intent.ACTION_VIEW, panel.getAction());
        // The panel URL is actually fetched; the page must mention the account's email, which
        // shows the link is bound to this account.
        try (InputStream in = new URL(panel.getDataString()).openStream()) {
            // The \A delimiter makes the whole stream one token; next() throws on an empty
            // response.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(email));
        }

        SettingsDetailActivity name = open(click(account, R.id.accountsettings_displayname_layout));
        ((EditText) name.findViewById(R.id.changecurrentuserdisplaynameactivity_edittext)).setText("Settings Name");
        name.findViewById(R.id.changecurrentuserdisplaynameactivity_ok_button).performClick();
        // Polled without running the main looper: the screen's own close on success asks the
        // window for its focused view, which Robolectric's unfocused window does not have.
        for (int i = 0; i < 200 && !"Settings Name".equals(AccountResponse.parseFrom(Accounts.request("GET",
                "/accounts/" + me.getAccountId(), email, null).body).getDisplayName()); i++) {
            Thread.sleep(100);
        }
        // One more read after the loop, so a timeout fails with the name actually stored on the
        // server.
        AccountResponse onServer = AccountResponse.parseFrom(Accounts.request("GET", "/accounts/" + me.getAccountId(), email, null).body);
        assertEquals("Settings Name", onServer.getDisplayName());
    }

    @Test
    public void crashReportingSwitchIsKept() {
        TestSupport.signUp(TestSupport.newEmail());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat crash = (SwitchCompat) settings.findViewById(R.id.settings_crashreporting_switch);
        // The starting state is recorded so that the test holds whatever the switch's default is.
        boolean was = crash.isChecked();
        crash.performClick();
        // Clearing modelSession before reading back makes the check depend on what was saved, not
        // on an object held in that session.
        controller().getDaoContainer().modelSession.clear();
        assertEquals(!was, User.getCurrentUser(controller()).getCrashReportingEnabled());
    }

    @Test
    public void outboundLinksOpenTheirAddresses() {
        TestSupport.signUp(TestSupport.newEmail());
        SettingsDetailActivity a = open(SettingsDetailScreens.FORUM_DETAIL);
        // Each outbound entry starts a view intent whose data must begin with the matching
        // constant or string resource.
        assertTrue(click(a, R.id.forums_visit_button).getDataString().startsWith(UriMgMt.URI_COMUNITY));
        a = open(SettingsDetailScreens.TAKE_BACK_INTERNET_DETAIL);
        assertTrue(click(a, R.id.takebackinternet_visit_button).getDataString().startsWith(a.getString(R.string.settings_tbyi_visitsite_url)));
        a = open(SettingsDetailScreens.MORE_PRODUCTS_DETAIL);
        assertTrue(click(a, R.id.moreproducts_vypr_learn_button).getDataString().startsWith(a.getString(R.string.settings_moreapps_vypr_info_url)));
        a = open(SettingsDetailScreens.HELP_DETAIL);
        assertTrue(click(a, R.id.help_faq_bar).getDataString().startsWith(a.getString(R.string.settings_faq_url)));
        a = open(SettingsDetailScreens.IMPROVE_CYPHR_DETAIL);
        assertTrue(click(a, R.id.improvecyphr_beta_bar).getDataString().startsWith(a.getString(R.string.settings_helpimprove_beta_url)));
        a = open(SettingsDetailScreens.SPREAD_THE_WORD_DETAIL);
        // The rating link is only checked to contain the package name, not to start with a fixed
        // prefix.
        assertTrue(click(a, R.id.spreadthewordsettings_rate_button).getDataString().contains("com.rallerex.cyphr"));
        // The same screen is clicked three times; since click consumes each intent, every
        // assertion sees the intent from its own click.
        assertTrue(click(a, R.id.spreadthewordsettings_social_cyphr_facebook_bar).getDataString().startsWith(UriMgMt.URI_CYPHR_FACEBOOK));
        assertTrue(click(a, R.id.spreadthewordsettings_social_rallerex_twitter_bar).getDataString().startsWith(UriMgMt.URI_RALLEREX_TWITTER));
    }

    @Test
    public void licencesListExpands() {
        TestSupport.signUp(TestSupport.newEmail());
        SettingsDetailActivity licences = open(click(open(SettingsDetailScreens.ABOUT_DETAIL), R.id.settings_about_licences_bar));
        ExpandableListView list = (ExpandableListView) licences.findViewById(R.id.lvExp);
        // expandGroup returns true only when the group was newly expanded.
        assertTrue(list.expandGroup(0));
        // The adapter's first child of the first group is cast to String, so an adapter that
        // returns another type fails here.
        assertTrue(((String) list.getExpandableListAdapter().getChild(0, 0)).contains("Apache License"));
    }

    @Test
    public void logOutRemovesTheKeyOnTheServerWipesTheDataAndReturnsToLogin() {
        String email = TestSupport.newEmail();
        User me = TestSupport.signUp(email);
        String accountId = me.getAccountId();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_logout_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The return to login follows server work, so it is polled rather than read at once.
        TestSupport.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(LoginScreenActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(User.getCurrentUser(controller()));
        // After logout the current key lookup must answer 404, which shows the key was removed on
        // the server and not only locally.
        assertEquals(404, Accounts.request("GET", "/accounts/" + accountId + "/keys/current", email, null).status);
    }
}
