/*
 * Collects the passphrase that unlocks the current user's key pair and then drives the setup steps
 * that follow. Tapping the action-bar next button while online asks user management to decrypt the
 * current key with the typed text. A key-pair decryption event on the bus then triggers device
 * push-token registration. A successful push-completed event records that push finished and offers
 * attachment sync options, whose callback shows a wait dialog after a short delay. Bus events
 * reach this screen only between onResume and onPause, and going home or a contact-fetch error
 * before push completes resets the user and returns to login.
 */
package com.rallerex.cyphr.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.PushCompletedEvent;
import com.rallerex.cyphr.bus.UserKeyPairDecryptedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.dialog.AttachmentSyncOptionsDialogFragment;
import com.rallerex.cyphr.ui.dialog.WaitLoadingMessagesDialogFragment;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.squareup.otto.Subscribe;

public class EnterPassPhraseActivity extends GFActivity implements
    AttachmentSyncOptionsDialogFragment.AttachmentSyncOptionsCallbackInterface {
  private EditText passPhraseEdit;
  private RelativeLayout nextButtonHolderRelativeLayout;
  private TextView nextButtonTextView;
  private ProgressBar progressBar;
  /**
   * Set only by a successful push event; handleError reads it so a contact-fetch error after push
   * has completed no longer sends the user back to login.
   */
  private boolean pushCompleted = false;
  /**
   * Assigned inside the delayed runnable when the wait dialog is created and shown.
   */
  private WaitLoadingMessagesDialogFragment waitMessagesLoadingDialog;

  /**
   * When offline, this shows a short toast and does nothing else. When online, it decrypts only if
   * the current key has both a public and an encrypted private key, so a tap with either half null
   * does nothing. onDecryption handles the decryption event that follows on the bus.
   */
  private View.OnClickListener nextButtonOnClickListner = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!isOnline()) {
        String errorMessage = getString(R.string.no_internet_connectivity);
        GFToastUtil.displayToastShortTop(errorMessage);
      } else {
        User currentUser = User.getCurrentUser(GFApplication.getInstance().getController());
        Keypair userKeypair = currentUser.getCurrentKey();
        if (userKeypair.getPublicKey() != null && userKeypair.getEncryptedPrivateKey() != null) {
          GFApplication.getInstance().getController().getUserMgMtUI()
              .decryptKeypairWithDecryptionKey(currentUser.getCurrentKey(), passPhraseEdit.getText().toString());
        }
      }
    }
  };

  /**
   * Starts this screen from the given activity with a plain intent that carries no extras or
   * flags.
   */
  public static void start(Activity from) {
    Intent intent = new Intent(from, EnterPassPhraseActivity.class);
    from.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_enter_passphrase);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    setGFActionBar(getString(R.string.loginscreen_activity_ab_title));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    // A transparent drawable as the icon leaves no visible icon in the action bar.
    getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

    passPhraseEdit = (EditText) findViewById(R.id.passEdit);
    // nextButtonTextView is assigned in onCreateOptionsMenu; text restored before the menu exists
    // leaves the button as the menu sets it. The button is enabled only while the field is
    // non-empty.
    passPhraseEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (nextButtonTextView == null) {
          return;
        }
        // TextUtils.isEmpty counts only null or zero-length text as empty, so a single space still
        // enables the button.
        if (TextUtils.isEmpty(s)) {
          nextButtonTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_button_disabled_drawable));
          nextButtonTextView.setTextColor(getResources().getColor(R.color.new_activity_create_button_disabled_text_color));
          nextButtonTextView.setEnabled(false);
        } else {
          nextButtonTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_button_enabled_drawable));
          nextButtonTextView.setTextColor(getResources().getColor(R.color.white));
          nextButtonTextView.setEnabled(true);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    TextView helpLink = (TextView) findViewById(R.id.enterpassphrase_link_textview);
    // The help link opens a web page through an ACTION_VIEW intent, which the system routes to a
    // browser.
    helpLink.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
        startActivity(browserIntent);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only while resumed, so push and decryption events posted while this screen is
    // paused are not delivered to it.
    GFApplication.getInstance().getController().getBus().register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    GFApplication.getInstance().getController().getBus().unregister(this);
  }

  @Subscribe
  public void onPushComplete(PushCompletedEvent event) {
    if (event.getError() != null) {
      GFToastUtil.displayToastLongTop(getString(R.string.loginscreen_activity_push_token_error_message));
    } else {
      pushCompleted = true;
      showSyncAttachmentsDialog();
    }
  }

  @Subscribe
  public void onDecryption(UserKeyPairDecryptedEvent event) {
    User user = User.getCurrentUser(getController());
    Keypair keyPair = user.getCurrentKey();
    GFApplication.getInstance().getController().getUserMgMtUI().registerDevicePushToken();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        // The home button resets the user before opening login. finish() removes this screen so
        // back does not return to it, and the method returns true to mark the item handled.
        getController().getUserMgMtUI().userReset();

        Intent intent = new Intent(this, LoginScreenActivity.class);
        startActivity(intent);
        finish();
        result = true;
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  protected void handleError(GFError gfError) {
    // The base class first shows the error toast or suppresses it; the redirect below is in
    // addition to that.
    super.handleError(gfError);
    // Failing to fetch the contact before the push registration completed sends the user back to login.
    if (gfError.getErrorId() == GFError.GFErrorID.CONTACT_GET_BY_ID_ERROR) {
      if (!pushCompleted) {
        getController().getUserMgMtUI().userReset();

        Intent intent = new Intent(this, LoginScreenActivity.class);
        startActivity(intent);
        finish();
      }
    }
  }


  /**
   * This activity implements the dialog's callback interface, and startLoadingMessagesAfterChoice
   * is the method of that interface it receives.
   */
  private void showSyncAttachmentsDialog() {
    AttachmentSyncOptionsDialogFragment dialogFragment = new AttachmentSyncOptionsDialogFragment();
    dialogFragment.show(getSupportFragmentManager(), null);
  }

  @Override
  public void startLoadingMessagesAfterChoice() {
    startLoadingMessagesAndWait();
  }

  /**
   * new Handler() binds to the calling thread's looper, here the UI thread, and the runnable runs
   * after 500 ms. Notifications are switched off before the wait dialog appears, and
   * setCancelable(false) keeps back presses and outside taps from dismissing it.
   */
  private void startLoadingMessagesAndWait() {
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        GFApplication.getInstance().getController().getUserMgMtUI().setNotificationsEnabled(false);
        waitMessagesLoadingDialog = WaitLoadingMessagesDialogFragment.newInstance();
        waitMessagesLoadingDialog.setCancelable(false);
        waitMessagesLoadingDialog.show(getSupportFragmentManager(), "WaitLoadingMessagesDialogFragment");
      }
    }, 500);
  }

  /**
   * Replaces the menu item with a custom action view that holds a label and the next button, and
   * keeps the button in nextButtonTextView for the text watcher to update.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.new_conversation_bar, menu);
    MenuItem next = menu.findItem(R.id.new_conversation_create);
    next.setActionView(R.layout.next_action_bar);
    next.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem menuItem) {

        return false;
      }
    });

    TextView actionLabel = (TextView) next.getActionView().findViewById(R.id.nextactionbar_label);
    actionLabel.setText(getString(R.string.enter_passphrase_activity_title));

    nextButtonTextView = (TextView) next.getActionView().findViewById(R.id.nextactionbar_next_button_textview);
    nextButtonTextView.setOnClickListener(nextButtonOnClickListner);
    // The button starts disabled and is enabled only by the text watcher in onCreate, on a later
    // change to the text.
    nextButtonTextView.setEnabled(false);

    // Tapping the label acts as the back action
    actionLabel.findViewById(R.id.nextactionbar_label).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    return super.onCreateOptionsMenu(menu);
  }
}
