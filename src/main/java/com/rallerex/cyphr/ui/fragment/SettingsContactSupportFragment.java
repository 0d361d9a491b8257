/*
 * Shows a contact-support form with a message and an email field, and sends both through
 * contactSupport on the controller's user-management object. A click listener on OK exists only
 * while the message has text. Sending switches the button to a busy state. When a
 * ContactSupportSuccessEvent arrives on the bus during the resumed period, the fragment opens
 * SettingsDetailActivity on the contact-support-sent screen.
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
import com.rallerex.cyphr.bus.ContactSupportSuccessEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.squareup.otto.Subscribe;

public class SettingsContactSupportFragment extends SettingsDetailFragment {
    private TextView mOkButton;
    private EditText mDescription, mEmail;
    private ProgressBar mProgress;
    private boolean isDualpane;

    /**
     * The flag is stored in the arguments bundle so that it survives the system recreating the
     * fragment; onCreateView depends on this bundle being present.
     */
    public static Fragment newInstance(boolean isDualPane) {
        SettingsContactSupportFragment sFragment = new SettingsContactSupportFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigning root keeps the base class helpers that read it working for this layout.
        root = inflater.inflate(R.layout.activity_contactsupport, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.contactsupport_title));
        isDualpane = getArguments().getBoolean(DUAL_PANE_FLAG);
        mOkButton = (TextView) root.findViewById(R.id.ok_button);
        mDescription = (EditText) root.findViewById(R.id.message_body);
        mEmail = (EditText) root.findViewById(R.id.email_address);
        mProgress = (ProgressBar) root.findViewById(R.id.progressBar);

        mDescription.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each text change that leaves the message non-empty swaps in a new listener.
                // Because the values are read inside onClick, the text sent is whatever the fields
                // hold at the moment of the tap.
                if (s.length() > 0) {
                    mOkButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            String message = mDescription.getText().toString();
                            String email = mEmail.getText().toString();
                            // Disabling the button before the call blocks repeated submissions
                            // while the request is outstanding.
                            showProgress(true);
                            // The result is not returned here; success is reported asynchronously
                            // through the bus handler below.
                            GFApplication.getInstance().getController().getUserMgMtUI()
                                    .contactSupport(message, email);
                        }
                    });
                }
                // Clearing the message removes the listener, so the button stays clickable-looking
                // but does nothing.
                if (s.length() == 0)
                    mOkButton.setOnClickListener(null);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so events are handled only while
        // this screen is resumed.
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    @Subscribe
    public void onContactSupportSuccess(ContactSupportSuccessEvent event) {

        Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
        intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailActivity.SettingsDetailScreens.CONTACT_SUPPORT_SENT);
        // CLEAR_TOP reuses an existing SettingsDetailActivity in the task, finishing whatever sits
        // above it rather than adding another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Toggles between busy (spinner, empty label, button disabled) and idle (label from resources,
     * button enabled).
     */
    public void showProgress(boolean show) {

        if (show) {
            mProgress.setVisibility(View.VISIBLE);
            mOkButton.setText("");
            mOkButton.setEnabled(false);
        } else {
            mProgress.setVisibility(View.GONE);
            // The label is read from resources because the busy state blanked it.
            mOkButton.setText(getString(R.string.contactsupport_ok_button));
            mOkButton.setEnabled(true);
        }
    }

}
