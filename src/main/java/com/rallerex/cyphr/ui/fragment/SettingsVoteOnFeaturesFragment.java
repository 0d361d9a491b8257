/*
 * Shows the vote-on-features screen by building a PolarWebView in code and adding it to the
 * settings_container view of the inflated layout. The view is configured with an account
 * identifier string, the production environment and a poll set id, all fixed in code.
 */
package com.rallerex.cyphr.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.elnenex.webviewsdk.PolarEnvironment;
import com.elnenex.webviewsdk.PolarWebView;
import com.elnenex.webviewsdk.PolarWebViewBuilder;

/**
 * Fragment to show the ElneNex "Vote on Features" web view user interface.
 */
public class SettingsVoteOnFeaturesFragment extends SettingsDetailFragment {
    public static Fragment newInstance(boolean isDualPane) {
        SettingsVoteOnFeaturesFragment fragment = new SettingsVoteOnFeaturesFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_settings_voteonfeatures, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.vote_on_features_title));

        // A new web view is built on every onCreateView, so a re-created view hierarchy gets a
        // fresh instance. settings_container must be a ViewGroup, or the cast below throws
        // ClassCastException.
        PolarWebView polarWebViewWithSinglePoll = new PolarWebViewBuilder(getActivity(), "POLAR_ACCOUNT_ID", PolarEnvironment.PRODUCTION)
                .withPollSetId(4507)
                .build();
        ((ViewGroup) findViewById(R.id.settings_container)).addView(polarWebViewWithSinglePoll);

        return root;
    }
}
