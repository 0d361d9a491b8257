/*
 * First-login step where the user chooses a display name before key generation. Input is capped by
 * a length limit read from resources. The next button marks the name as entered when the trimmed
 * text is not blank, and in every case sends the trimmed text as a display-name update. An
 * account-updated event received while the screen is resumed launches key generation in a fresh
 * task.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AccountUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.squareup.otto.Subscribe;

public class FirstLoginEnterDisplayNameActivity extends GFActivity {

  private View firstLoginEnterDisplayNameButtonLayout;
  private EditText firstLoginEnterDisplayEditText;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_firstloginenterdisplayname);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setLogo(null);
    getSupportActionBar().setTitle(getString(R.string.firstloginenterdisplayname_activity_menu_title));

    GFLog.log("startup check", "FirstLoginEnterDisplayName activity oncreate");
    firstLoginEnterDisplayNameButtonLayout = findViewById(R.id.firstloginenterdisplaynameactivity_next_button);
    firstLoginEnterDisplayEditText = (EditText) findViewById(R.id.firstloginenterdisplaynameactivity_edittext);
    // setFilters replaces any existing filters, and LengthFilter drops characters typed past the
    // configured integer length.
    firstLoginEnterDisplayEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getResources().getInteger(R.integer.cyphr_display_name_length)) });
    // The button is enabled from the start; its click handler does not check the field before
    // sending.
    firstLoginEnterDisplayNameButtonLayout.setEnabled(true);

    firstLoginEnterDisplayNameButtonLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String displayNameString = firstLoginEnterDisplayEditText.getText().toString();
        UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();
        // The length check uses the trimmed text, as the update sends it, so whitespace-only
        // input does not set the entered flag. updateDisplayName runs even when the field is
        // empty.
        if (displayNameString.trim().length() > 0) {
          userMgMt.setDisplayNameEntered(true);
        }
        userMgMt.updateDisplayName(firstLoginEnterDisplayEditText.getText().toString().trim());
      }
    });

    // The hint is cleared on the first focus and is never restored, even if the field is left
    // empty.
    firstLoginEnterDisplayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View view, final boolean hasFocus) {
        if (hasFocus) {
          firstLoginEnterDisplayEditText.setHint("");
        }
      }
    });

    // Prevent the keyboard from coming up; put focus on a background view
    View mainLayout = findViewById(R.id.mainLayout);
    mainLayout.requestFocus();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registration lasts only while resumed, so an account update posted while this screen is
    // paused does not start key generation from here.
    GFApplication.getInstance().getController().getBus().register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    GFApplication.getInstance().getController().getBus().unregister(this);
  }

  @Subscribe
  public void onAccountUpdate(AccountUpdatedEvent e) {
    Intent keygenIntent = new Intent(this, KeyGenActivity.class);
    keygenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(keygenIntent);
  }


}
