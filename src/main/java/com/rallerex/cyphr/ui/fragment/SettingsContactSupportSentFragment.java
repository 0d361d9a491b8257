/*
 * Shows the confirmation screen after a support message is sent. It reuses the feedback-sent
 * layout but sets the contact-support title on the action bar.
 */
package com.rallerex.cyphr.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.activity.GFActivity;

public class SettingsContactSupportSentFragment extends SettingsDetailFragment {
    private boolean isDualpane;

    public static Fragment newInstance(boolean isDualPane) {
        SettingsContactSupportSentFragment sFragment = new SettingsContactSupportSentFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is the same one SettingsFeedBackSentFragment inflates; only the action-bar
        // title differs.
        root = inflater.inflate(R.layout.activity_feedbacksent, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.contactsupport_title));
        // This requires the arguments set by newInstance; without them getArguments() is null.
        isDualpane = getArguments().getBoolean(DUAL_PANE_FLAG);
        return root;
    }

}
