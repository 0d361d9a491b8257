/*
 * Shows the improve-the-app screen with three entries and sets its title through the host
 * GFActivity. The feature-request entry opens the UserVoice forum. The beta entry opens an outside
 * app on a web address read from resources and passed through UriMgMt. The vote entry starts
 * SettingsDetailActivity on the upcoming-features screen. Unlike the help screen's detail links,
 * the vote entry does not check the dual-pane flag, so it always starts a new activity.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.UriMgMt;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity.SettingsDetailScreens;
import com.uservoice.uservoicesdk.UserVoice;

public class SettingsImproveCyphrFragment extends SettingsDetailFragment {
    private RelativeLayout featureRequestBar, betaBar, voteBar;

    public static Fragment newInstance(boolean isDualPane) {
        SettingsImproveCyphrFragment sFragment = new SettingsImproveCyphrFragment();

        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);

        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_improvecyphrsettings, container, false);

        ((GFActivity)getActivity()).setGFActionBar(getString(R.string.improvecyphr_about_action_bar_title));

        featureRequestBar = (RelativeLayout) findViewById(R.id.improvecyphr_feature_request_bar);
        betaBar = (RelativeLayout) findViewById(R.id.improvecyphr_beta_bar);
        voteBar = (RelativeLayout) findViewById(R.id.improvecyphr_vote_bar);

        featureRequestBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UserVoice SDK opens its forum screen, using the host activity as its
                // context.
                UserVoice.launchForum(getActivity());
            }
        });

        betaBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address opened is what UriMgMt returns for the beta URL, the
                // "golden-frog-beta" label and the IMPROVE_CYPHR campaign type.
                String comString = GFApplication.getInstance().getController()
                        .getUriMgmt()
                        .getUriWithGA(getString(R.string.settings_helpimprove_beta_url),
                                "golden-frog-beta",
                                UriMgMt.UtmCampaignType.IMPROVE_CYPHR);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comString));
                startActivity(intent);
            }
        });

        voteBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dual-pane check here, so this opens a separate activity even when the
                // fragment shares a screen with the settings list.
                Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailScreens.UPCOMING_FEATURES);
                startActivity(intent);
            }
        });

        return root;
    }
}
