/*
 * Shows the user's public key as a hash rather than in full. newInstance puts the key and the
 * dual-pane flag in the arguments. onCreateView reads them back, strips the armor markers and
 * whitespace from the key, hashes it with GFHash.sha1 and shows the result in a monospace text
 * view.
 */
package com.rallerex.cyphr.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFHash;
import com.rallerex.cyphr.ui.activity.GFActivity;

/**
 * This fragment displays a SHA-1 fingerprint of the user's public key
 */
public class SettingsPublicKeyFragment extends SettingsDetailFragment {

    private boolean isDualpane;
    private String publicKey;

    /**
     * The key travels in the arguments under the "publicKey" literal, which onCreateView reads
     * back with the same literal.
     */
    public static Fragment newInstance(boolean isDualPane, String publicKey) {
        SettingsPublicKeyFragment sFragment = new SettingsPublicKeyFragment();

        Bundle args = new Bundle();
        args.putString("publicKey", publicKey);
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);

        sFragment.setArguments(args);
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_viewpublickey, container, false);

        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.viewpublickey_activity_title));

        Bundle args = getArguments();
        publicKey = args.getString("publicKey");
        isDualpane = args.getBoolean(SettingsDetailFragment.DUAL_PANE_FLAG);

        // Replaces the stored key with its hash, so after this line the field holds the displayed
        // value.
        publicKey = GFHash.sha1(cleanPublicKeyOfTags(publicKey));

        TextView keyView = (TextView) root.findViewById(R.id.viewpublickeyactivity_public_key_text);
        keyView.setText(publicKey);
        keyView.setTypeface(Typeface.MONOSPACE);
        return root;
    }

    // Takes the key body between the "-----" armor markers and strips newlines
    private String cleanPublicKeyOfTags(String key) {
        // Example: "-----BEGIN PUBLIC KEY-----\nAB C\n-----END PUBLIC KEY-----" splits into "",
        // "BEGIN PUBLIC KEY", "\nAB C\n" and "END PUBLIC KEY", so index 2 is the body, which
        // becomes "ABC". With fewer than two markers, or nothing after the second, index 2 is out
        // of range and the call throws ArrayIndexOutOfBoundsException.
        return key.split("-----")[2].replace("\n", "").replaceAll("\\s", "");
    }
}
