/*
 * Shows a contact's user name and display name, and offers two taps: one opens the contact's
 * public key screen, the other opens a screen to change the display name. onCreate loads the
 * contact once by the id in the intent. It also works out the key string that the key screen will
 * receive. onResume refreshes that same contact and redraws the display name and action bar title,
 * so a name edited on the other screen shows on return.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.model.Contact;

public class ViewProfileActivity extends GFActivity {

    public static final String CONTACT_ID = "contactId";

    private long contactId;
    private Contact contact;
    private TextView displayNameView;

    /**
     * Callers should open this screen through here, so that the contact id goes under the
     * CONTACT_ID key that onCreate reads.
     */
    public static void start(Context fromContext, long contactId){
        Intent intent = new Intent(fromContext,ViewProfileActivity.class);
        intent.putExtra(CONTACT_ID,contactId);
        fromContext.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GFLog.log("startup check", "Main activity oncreate");

        setContentView(R.layout.activity_viewprofile);
        setGeneralActionBar();

        //get the profile info from caller
        contactId = getIntent().getExtras().getLong(CONTACT_ID);
        GFLog.log("ViewProfileActivity", "" + contactId);

        // The loaded contact is kept in a field because onResume refreshes and reads it each time.
        contact = Contact.getContactById(getController(),contactId);

        TextView emailView = (TextView) findViewById(R.id.viewprofileactivity_user_email_address_text);
        emailView.setText(contact.getUserName());

        displayNameView = (TextView) findViewById(R.id.viewprofileactivity_display_name_text);
        displayNameView.setText(contact.getDisplayName());

        LinearLayout viewPublicKeyLayout = (LinearLayout)findViewById(R.id.viewprofileactivity_view_public_key_layout);

        String key;
        // With no current key or no public key, the localized placeholder text is sent instead.
        // ViewPublicKeyActivity compares against that same string to skip hashing.
        if(contact.getCurrentKey() == null || contact.getCurrentKey().getPublicKey() == null){
            key = getString(R.string.viewpublickey_activity_no_key);
        }
        else {
            // Read only once in onCreate, so a key that changes while this screen stays open is
            // not picked up here.
            key = contact.getCurrentKey().getPublicKey();
        }
        viewPublicKeyLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ViewProfileActivity.this, ViewPublicKeyActivity.class);

                        intent.putExtra(ViewPublicKeyActivity.PUBLIC_KEY,key);
                        startActivity(intent);
                    }
                }
        );

        //display_name element
        LinearLayout displayNameLayout = (LinearLayout) findViewById(R.id.viewprofileactivity_display_name_layout);
        //changes display_name on click
        displayNameLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ViewProfileActivity.this, ChangeContactDisplayNameActivity.class);

                        // Passed under this activity's CONTACT_ID key.
                        intent.putExtra(CONTACT_ID,contactId);
                        startActivity(intent);
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the first one straight after onCreate.
        contact.refresh();

        String displayNameString = contact.getDisplayNameOrUserName();
        setGFActionBar(displayNameString);
        // A null or empty name shows the placeholder text in the view, while the action bar still
        // receives the raw string.
        if (displayNameString == null || displayNameString.equals("")) {
            displayNameView.setText(getResources().getString(R.string.settings_nodisplayname));
        } else {
            displayNameView.setText(displayNameString);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Every item, not just Home, is reported as handled, so the superclass never sees any menu
        // selection.
        return true;
    }




}
