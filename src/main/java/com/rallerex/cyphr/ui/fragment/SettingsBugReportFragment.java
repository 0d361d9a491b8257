/*
 * Shows a bug-report form with description, email and ticket_id fields, and submits the three
 * values through the controller's user-management object. The OK button gets a click listener only
 * while the description is non-empty. A click puts the button into a busy state and starts
 * submitBugReport. The fragment is registered on the controller's bus from onResume to onPause,
 * and a BugReportSuccessEvent then opens SettingsDetailActivity on the feedback-sent screen.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.BugReportSuccessEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.squareup.otto.Subscribe;

public class SettingsBugReportFragment extends SettingsDetailFragment {
    private TextView mOkButton;
    private EditText mDescription, mEmail, mTicket;
    private ProgressBar mProgress;
    private boolean isDualpane;

    /**
     * The dual-pane flag goes into the arguments bundle rather than a field, because the system
     * keeps fragment arguments when it recreates the fragment; onCreateView reads the flag back.
     */
    public static Fragment newInstance(boolean isDualPane) {
        SettingsBugReportFragment sFragment = new SettingsBugReportFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is stored in the inherited root field, so the base class's
        // findViewById helper also searches this layout.
        root = inflater.inflate(R.layout.activity_bugreport, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.bugreport_title));
        // getArguments() is non-null only when the fragment was built through newInstance; a bare
        // constructor would leave it null and this line would throw.
        isDualpane = getArguments().getBoolean(DUAL_PANE_FLAG);
        mOkButton = (TextView) root.findViewById(R.id.ok_button);
        mDescription = (EditText) root.findViewById(R.id.message_body);
        mEmail = (EditText) root.findViewById(R.id.email_address);
        mTicket = (EditText) root.findViewById(R.id.ticket_id);
        mProgress = (ProgressBar) root.findViewById(R.id.progressBar);
        mDescription.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            /* Enable Ok button only when description is having some data */
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every keystroke that leaves text installs a new listener, which replaces the
                // previous one. The listener reads the fields at click time, so it always sends
                // what is currently typed.
                if (s.length() > 0) {
                    mOkButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            String message = mDescription.getText().toString();
                            String email = mEmail.getText().toString();
                            String ticket = mTicket.getText().toString();
                            // The busy state disables the button before the request goes out, so a
                            // second tap cannot send a duplicate report while the first is
                            // pending.
                            showProgress(true);
                            // The outcome does not come back here; success arrives later as a
                            // BugReportSuccessEvent on the bus.
                            GFApplication.getInstance().getController().getUserMgMtUI()
                                    .submitBugReport(message, email, ticket);

                        }

                    });
                }
                // Example: typing "ab" and then deleting both characters brings the length to 0,
                // so the listener is removed and taps do nothing until text is typed again.
                if (s.length() == 0)
                    mOkButton.setOnClickListener(null);
            }

        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription lasts only while the fragment is resumed, so a success event posted
        // while it is paused is not delivered to this fragment.
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    @Subscribe
    public void onBugReportSuccess(BugReportSuccessEvent event) {
        Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
        intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailActivity.SettingsDetailScreens.FEEDBACK_SENT);
        // With CLEAR_TOP, if SettingsDetailActivity already exists in the task, the activities
        // above it are finished and that instance receives the intent, instead of a new copy being
        // stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * true means busy (spinner visible, empty label, button disabled). false restores the label
     * from resources, hides the spinner and enables the button again.
     */
    public void showProgress(boolean show) {

        if (show) {
            mProgress.setVisibility(View.VISIBLE);
            mOkButton.setText("");
            mOkButton.setEnabled(false);
        } else {
            mProgress.setVisibility(View.GONE);
            // The label has to be restored from resources because the busy state replaced it with
            // an empty string.
            mOkButton.setText(getString(R.string.bugreport_ok_button));
            mOkButton.setEnabled(true);
        }
    }

}
