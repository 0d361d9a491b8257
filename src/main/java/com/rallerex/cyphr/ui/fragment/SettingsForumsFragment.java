/*
 * Shows a forums screen whose visit button opens a community URI in whatever app handles
 * ACTION_VIEW for it. The URI comes from the controller's UriMgMt, built from community constants
 * and a campaign type.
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

public class SettingsForumsFragment extends SettingsDetailFragment {
    private TextView visitButton;

    public static Fragment newInstance(boolean isDualPane) {
        SettingsForumsFragment sFragment = new SettingsForumsFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // root is set first so that the base findViewById helper used next can find the button.
        root = inflater.inflate(R.layout.activity_forumssettings, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.forum_action_bar_title));
        visitButton = (TextView) findViewById(R.id.forums_visit_button);

        visitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The URI is built again on every tap. URI_COMUNITY is passed as both the first
                // and second argument, together with the COMUNITY campaign type.
                String comString = GFApplication.getInstance().getController().getUriMgmt().
                        getUriWithGA(UriMgMt.URI_COMUNITY, UriMgMt.URI_COMUNITY, UriMgMt.UtmCampaignType.COMUNITY);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                // If no installed app can handle the view intent, startActivity throws
                // ActivityNotFoundException.
                startActivity(intent);
            }
        });
        return root;
    }
}
