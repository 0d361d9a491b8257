/*
 * Shows the account's user name and display name and links to three actions: the public key,
 * editing the display name and the web control panel. The first two open a fragment in the
 * settings_detail container when dual-pane, or SettingsDetailActivity with a screen id otherwise.
 * The control panel is asynchronous: a tap shows the progress bar, detaches the click listener and
 * asks the controller for a URI, and the reply arrives on the event bus as a
 * WebPanelUriRequestEvent. The fragment is registered on the bus only between onResume and
 * onPause, so replies are handled only while it is resumed.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.WebPanelUriRequestEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.squareup.otto.Subscribe;

public class SettingsAccountFragment extends SettingsDetailFragment {

    private TextView userName;
    private TextView displayName;
    private LinearLayout displayNameLayout;
    private TextView viewPublicKey;
    private TextView controlPanel;
    private ProgressBar progress;
    /**
     * Captured once in onCreateView; the click handlers and the display-name check in onResume
     * read this object.
     */
    private User currentUser;

    /**
     * Kept in a field so showProgress can detach and reattach the same listener. The tap also
     * disables the view, so another request cannot start until the reply or the next resume
     * enables it again.
     */
    View.OnClickListener cpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showProgress(true);
            GFApplication.getInstance().getController().getUserMgMtUI().requestWebPanelUri();
            controlPanel.setEnabled(false);
        }
    };

    static public Fragment newInstance(boolean isDualPane){
        SettingsAccountFragment sFragment = new SettingsAccountFragment();
        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(b);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_accountsettings, container, false);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.settings_account_label));

        currentUser = GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser();
        displayName = (TextView) findViewById(R.id.accountsettings_displayname_info);
        displayNameLayout = (LinearLayout) findViewById(R.id.accountsettings_displayname_layout);
        userName = (TextView) findViewById(R.id.accountsettings_username_info);
        viewPublicKey = (TextView) findViewById(R.id.accountsettings_viewpublickey);
        controlPanel = (TextView) findViewById(R.id.accountsettings_webcontrolpanel);
        progress = (ProgressBar) findViewById(R.id.progressBar);

        userName.setText(currentUser.getUserName());

        viewPublicKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsDualPane){
                    // Dual-pane passes the current public key straight to the fragment; the
                    // single-pane intent carries only the screen id.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail, SettingsPublicKeyFragment.newInstance(mIsDualPane, currentUser.getCurrentKey().getPublicKey())).commit();
                }
                else {
                    Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                    intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailActivity.SettingsDetailScreens.PUBLIC_KEY_DETAIL);
                    startActivity(intent);
                }
            }
        });

        displayNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsDualPane){
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail, SettingsDisplayNameFragment.newInstance(mIsDualPane)).commit();
                }
                else {
                    Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                    intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN, SettingsDetailActivity.SettingsDetailScreens.DISPLAY_NAME_DETAIL);
                    startActivity(intent);
                }
            }
        });

        controlPanel.setOnClickListener(cpClickListener);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so onWebPanelUriRequestResponse runs only
        // while the fragment is resumed.
        GFApplication.getInstance().getController().getBus().register(this);
        // update display name in settings fragment
        if(null == currentUser.getDisplayName() || currentUser.getDisplayName().equals("") || currentUser.getDisplayName().equals("null")){
            // A null, empty or literal "null" display name shows the placeholder text instead.
            displayName.setText(
                    getActivity().getString(R.string.new_conversation_activity_no_displayname_text));
        }
        else{
            // Otherwise the name is read again from the controller's current user, not from the
            // cached field.
            displayName.setText(
                    GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getDisplayName());
        }
        // Resets the progress bar and re-attaches and re-enables the control panel on every
        // resume, since a reply that came while paused was not delivered.
        showProgress(false);
        controlPanel.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    /**
     * Otto calls this for each WebPanelUriRequestEvent; the busy state is undone first, whether or
     * not a URI came back.
     */
    @Subscribe
    public void onWebPanelUriRequestResponse(WebPanelUriRequestEvent event) {
        showProgress(false);
        controlPanel.setEnabled(true);

        // A null result opens nothing; otherwise the URI is opened with ACTION_VIEW.
        if (event.getResult() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.getResult()));
            startActivity(intent);
        }
    }

    /**
     * Toggles the progress bar together with whether the control panel reacts to taps; hiding uses
     * INVISIBLE, so the bar keeps its space in the layout.
     */
    public void showProgress(boolean show) {
        if (show) {
            progress.setVisibility(View.VISIBLE);
            controlPanel.setOnClickListener(null);
        }
        else {
            progress.setVisibility(View.INVISIBLE);
            controlPanel.setOnClickListener(cpClickListener);
        }
    }
}
