/*
 * Shows the help screen and sets its action bar title through the host GFActivity. The FAQ entry
 * opens a web address in an outside app. That address is read from resources and passed through
 * UriMgMt, and the string it returns is what gets opened. The report-a-bug and contact-support
 * entries start SettingsDetailActivity on their own screens, but only when the fragment is not in
 * dual-pane mode.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.UriMgMt;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity.SettingsDetailScreens;

public class SettingsHelpFragment extends SettingsDetailFragment {

    private TextView faq, reportABug, support;

    public static Fragment newInstance(boolean isDualPane) {
        SettingsHelpFragment sFragment = new SettingsHelpFragment();

        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);

        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_helpsettings, container, false);

        ((GFActivity)getActivity()).setGFActionBar(getString(R.string.help_action_bar_title));

        reportABug = (TextView) findViewById(R.id.help_report_a_bug_bar);
        faq = (TextView) findViewById(R.id.help_faq_bar);
        support = (TextView) findViewById(R.id.help_contact_support_bar);

        faq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String uri = getString(R.string.settings_faq_url);
                // The string handed to the browser is whatever UriMgMt returns for the FAQ
                // address, the "help-faq" label and the HELP campaign type.
                String faqStr = GFApplication.getInstance().getController()
                        .getUriMgmt()
                        .getUriWithGA(uri, "help-faq", UriMgMt.UtmCampaignType.HELP);
                // ACTION_VIEW hands the URI to whichever installed app can show it; if none can,
                // startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(faqStr));
                startActivity(intent);

            }
        });

        reportABug.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When mIsDualPane is true this click has no effect.
                if (!mIsDualPane) {
                    Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                    // The enum value travels as a Serializable extra under SETTINGS_DETAIL_SCREEN,
                    // and it is how SettingsDetailActivity is told which screen to show.
                    intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailScreens.REPORT_BUG_DETAIL);
                    startActivity(intent);
                }
            }

        });

        support.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsDualPane) {
                    Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                    intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailScreens.CONTACT_SUPPORT_DETAIL);
                    startActivity(intent);
                }
            }

        });

        return root;
    }
}
