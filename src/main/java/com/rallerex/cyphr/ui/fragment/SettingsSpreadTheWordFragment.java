/*
 * Shows a settings detail screen with one tappable row per social page plus a rate button, and
 * each of them opens an external link in whichever app handles the VIEW intent. newInstance stores
 * the dual-pane flag in the arguments bundle. onCreateView inflates the layout, sets the host
 * activity's action bar title, looks up the seven views and attaches a click listener to each. The
 * six social rows build their link at click time through the application-wide UriMgMt, passing a
 * base URI constant, a per-row label and the SPREAD_THE_WORD campaign type. The rate button uses a
 * fixed address instead.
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

public class SettingsSpreadTheWordFragment extends SettingsDetailFragment
{

    /**
     * Use this factory rather than the constructor. The system restores arguments set with
     * setArguments when it re-creates the fragment, but a value passed to a constructor would be
     * lost.
     */
    public static Fragment newInstance(boolean isDualPane)
    {
        SettingsSpreadTheWordFragment sFragment = new SettingsSpreadTheWordFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);
        return sFragment;
    }

    /**
     * Rows for the cyphr* pages. Each is cast to ViewGroup in onCreateView, so the layout elements
     * with these ids must be ViewGroup subclasses or the casts throw ClassCastException.
     */
    private ViewGroup cyphrFacebook;
    private ViewGroup cyphrTwitter;
    private ViewGroup cyphrGooglePlus;

    /**
     * Rows for the rallerex* pages. They are wired the same way as the cyphr* rows, but each uses
     * its own URI constant and label.
     */
    private ViewGroup rallerexFacebook;
    private ViewGroup rallerexTwitter;
    private ViewGroup ralleRexGooleplus;
    private TextView rateButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // root is assigned before the lookups below, which go through the inherited findViewById.
        // The cast on the next line requires the host activity to be a GFActivity.
        root = inflater.inflate(R.layout.activity_spreadthewordsettings, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.spreadtheword_action_bar_title));

        cyphrFacebook = (ViewGroup) findViewById(R.id.spreadthewordsettings_social_cyphr_facebook_bar);
        cyphrTwitter = (ViewGroup) findViewById(R.id.spreadthewordsettings_social_cyphr_twitter_bar);
        cyphrGooglePlus = (ViewGroup) findViewById(R.id.spreadthewordsettings_social_cyphr_googleplus_bar);

        rallerexFacebook = (ViewGroup) findViewById(R.id.spreadthewordsettings_social_rallerex_facebook_bar);
        rallerexTwitter = (ViewGroup) findViewById(R.id.spreadthewordsettings_social_rallerex_twitter_bar);
        ralleRexGooleplus = (ViewGroup) findViewById(R.id.spreadthewordsettings_social_rallerex_googleplus_bar);

        rateButton = (TextView) findViewById(R.id.spreadthewordsettings_rate_button);

        // The rate link is a fixed string and is not passed through UriMgMt, so no label or
        // campaign type is supplied for it.
        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String comString = "https://play.google.com/store/apps/details?id=com.rallerex.cyphr";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);

            }
        });
        cyphrFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The link is resolved on each click rather than once in onCreateView, so it
                // reflects the UriMgMt state at tap time. The label differs per row, while all six
                // rows pass the same campaign type.
                final String comString = GFApplication.getInstance().getController().getUriMgmt().getUriWithGA(
                    UriMgMt.URI_CYPHR_FACEBOOK, "like-cyphr-on-facebook",
                    UriMgMt.UtmCampaignType.SPREAD_THE_WORD);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });

        cyphrTwitter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String comString = GFApplication.getInstance().getController().getUriMgmt().getUriWithGA(
                    UriMgMt.URI_CYPHR_TWITTER, "follow-cyphr-on-twitter",
                    UriMgMt.UtmCampaignType.SPREAD_THE_WORD);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });

        cyphrGooglePlus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String comString = GFApplication.getInstance().getController().getUriMgmt().getUriWithGA(
                    UriMgMt.URI_CYPHR_GOOGLE_PLUS, "follow-cyphr-on-google-plus",
                    UriMgMt.UtmCampaignType.SPREAD_THE_WORD);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });

        // Each row pairs its own URI constant with its own label. Keep the pair together when
        // editing, because nothing here checks that they belong together.
        rallerexFacebook.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String comString = GFApplication.getInstance().getController().getUriMgmt().getUriWithGA(
                    UriMgMt.URI_RALLEREX_FACEBOOK, "like-acmesoft-on-facebook",
                    UriMgMt.UtmCampaignType.SPREAD_THE_WORD);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });
        rallerexTwitter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String comString = GFApplication.getInstance().getController().getUriMgmt().getUriWithGA(
                    UriMgMt.URI_RALLEREX_TWITTER, "follow-acmesoft-on-twitter",
                    UriMgMt.UtmCampaignType.SPREAD_THE_WORD);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });
        ralleRexGooleplus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String comString = GFApplication.getInstance().getController().getUriMgmt().getUriWithGA(
                    UriMgMt.URI_RALLEREX_GOOGLE_PLUS, "follow-acmesoft-on-google-plus",
                    UriMgMt.UtmCampaignType.SPREAD_THE_WORD);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });
        // The layout was inflated with attachToRoot false, so the returned root is not yet in
        // container and the framework attaches it.
        return root;
    }
}
