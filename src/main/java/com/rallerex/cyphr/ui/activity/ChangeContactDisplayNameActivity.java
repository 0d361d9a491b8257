/*
 * Lets the user edit the display name of one contact, whose id arrives as an intent extra set by
 * start. onCreate looks the contact up through the controller and closes at once if it is not
 * found. Otherwise it fills the text field with the current name or a hint, limits input length
 * and wires the two buttons. OK hands the trimmed text to the contact manager and goes back, while
 * Cancel goes back without saving.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.manager.ContactMgMtUI;
import com.rallerex.cyphr.model.Contact;

public class ChangeContactDisplayNameActivity extends GFActivity {

    private Contact contact;
    private ContactMgMtUI contactMgMt;

    private EditText changeContactDisplayEditText;

    private View cancelButtonView;
    private View okButtonView;
    public static final String KEY_CONTACT_ID = "contactId";
    private long contactId;

    /**
     * Builds the launch intent, storing the id under KEY_CONTACT_ID, which onCreate reads back
     * from the extras.
     */
    public static void start(Context from, long contactId) {
        Intent intent = new Intent(from, ChangeContactDisplayNameActivity.class);
        intent.putExtra(KEY_CONTACT_ID, contactId);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changedisplayname);
        setGeneralActionBar();

        // This relies on the extras bundle that start puts on the intent.
        contactId = getIntent().getExtras().getLong(KEY_CONTACT_ID);
        contact = Contact.getContactById(getController(), contactId);

        if (contact == null) {
            finish();
        } else  {
            cancelButtonView = findViewById(R.id.changedisplaynameactivity_cancel_button);
            okButtonView = findViewById(R.id.changedisplaynameactivity_ok_button);

            cancelButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The listener reads contactMgMt and the text field, which are assigned further down
            // in onCreate, so both are set before any click can arrive. Trimming turns "  Ann "
            // into "Ann" before it is saved.
            okButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contactMgMt.changeContactDisplayName(contactId, changeContactDisplayEditText.getText().toString().trim());
                    onBackPressed();
                }
            });
            setGFActionBar(getString(R.string.changedisplayname_activity_ab_title));
            contactMgMt = GFApplication.getInstance().getController().getContactMgMtUI();
            changeContactDisplayEditText = (EditText) findViewById(R.id.changedisplaynameactivity_edittext);
            // Caps typed input at the length held in the cyphr_display_name_length resource.
            changeContactDisplayEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
                    .getInteger(R.integer.cyphr_display_name_length))});
            if (TextUtils.isEmpty(contact.getDisplayName())) {
                changeContactDisplayEditText.setText("");
                changeContactDisplayEditText.setHint(getString(R.string.changedisplayname_activity_display_name_hint));
            } else {
                changeContactDisplayEditText.setText(contact.getDisplayName());
                changeContactDisplayEditText.setSelection(changeContactDisplayEditText.getText().length());
            }
            // When there is no stored name, the hint is cleared as soon as the field gains focus,
            // so it does not sit behind the user's typing.
            changeContactDisplayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && TextUtils.isEmpty(contact.getDisplayName())) {
                        changeContactDisplayEditText.setHint("");
                    }
                }
            });

            // Moving focus to the outer layout keeps the text field unfocused at start, so the
            // hint stays visible until the user taps the field.
            findViewById(R.id.mainLayout).requestFocus();

        }


    }

}
