/*
 * Shows a fingerprint for the public key passed in the intent. A real key has its armor lines and
 * whitespace stripped, and then its SHA-1 hash is shown in a monospace font. The no-key
 * placeholder text is shown as it is.
 */
package com.rallerex.cyphr.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFHash;

public class ViewPublicKeyActivity extends GFActivity {


    public static final String PUBLIC_KEY = "publicKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewpublickey);
        setGeneralActionBar();
        setGFActionBar(getString(R.string.viewpublickey_activity_title));


        String publicKey = getIntent().getExtras().getString(PUBLIC_KEY);

        TextView keyView = (TextView)findViewById(R.id.viewpublickeyactivity_public_key_text);

        // Must match the placeholder string ViewProfileActivity sends when the contact has no key.
        if(!publicKey.equals(getString(R.string.viewpublickey_activity_no_key))){
            publicKey = GFHash.sha1(cleanPublicKeyOfTags(publicKey));
            keyView.setTypeface(Typeface.MONOSPACE);
        }
        keyView.setText(publicKey);
    }

    private String cleanPublicKeyOfTags(String key) {
        // For "-----BEGIN X-----\nBODY\n-----END X-----" the parts are "", "BEGIN X", "\nBODY\n",
        // "END X", so index 2 is the body. Input with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] keyAsArray = key.split("-----");
        key = keyAsArray[2];
        key = key.replace("\n","");
        // Removes all remaining whitespace, so the hash depends only on the body's characters.
        key = key.replaceAll("\\s","");
        return key;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnval = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes this screen directly; other items fall through to the superclass.
                finish();
                returnval = true;
                break;
            default:
                returnval = super.onOptionsItemSelected(item);
                break;
        }
        return returnval;
    }

}
