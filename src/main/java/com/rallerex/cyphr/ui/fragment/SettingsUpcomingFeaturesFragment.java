/*
 * Shows a settings screen about upcoming features, whose OK button opens SettingsDetailActivity on
 * its vote-on-features screen. onCreateView inflates the layout and looks up the button, and
 * onResume attaches its click listener, so the button does nothing until the fragment has resumed.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;

public class SettingsUpcomingFeaturesFragment extends SettingsDetailFragment {
    public static Fragment newInstance(boolean isDualPane) {
        SettingsUpcomingFeaturesFragment sFragment = new SettingsUpcomingFeaturesFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);
        return sFragment;
    }

    private boolean isDualpane;
    private View mOkButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_upcoming_features, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.upcoming_features_title));

        // getArguments() is non-null only when the fragment was created through newInstance.
        // Building it with the bare constructor makes this line throw NullPointerException.
        isDualpane = getArguments().getBoolean(DUAL_PANE_FLAG);
        mOkButton = root.findViewById(R.id.ok_button);

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume. setOnClickListener replaces the previous listener, so
        // repeated resumes still leave exactly one.
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This starts a new activity instead of swapping fragments, so the vote screen
                // always opens in its own activity.
                Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailActivity.SettingsDetailScreens.VOTE_ON_FEATURES);
                startActivity(intent);
            }
        });
    }
}
