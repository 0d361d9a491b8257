/*
 * Login screen that collects an e-mail and password, sends them through UserMgMtUI and moves the
 * user on according to the events that come back. Both text watchers call
 * toggleLoginAndShowPasswordViews, which attaches the click listener only when both fields have
 * text. A click sends the request, detaches the listener and starts a one-second timer that shows
 * the spinner. Replies arrive as Otto bus events, received only between onResume and onPause: a
 * login result is routed by sync state and keypair, a push result picks the next screen, and a
 * logout after the multi-device dialog resends the login. handleError and showProgressBar(false)
 * put the button back.
 */
package com.rallerex.cyphr.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.LogOutCompletedEvent;
import com.rallerex.cyphr.bus.LoginCompletedEvent;
import com.rallerex.cyphr.bus.PushCompletedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.dialog.MultiDeviceNotEnabledDialogFragment;
import com.rallerex.cyphr.ui.dialog.ServerChangeDialogFragment;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This screen flow allows the user to provide GFEmail and Password to get
 * cyphr. Basic validations occur for the GFEmail and Password.
 */
public class LoginScreenActivity extends GFActivity implements
		MultiDeviceNotEnabledDialogFragment.MultiDeviceNotEnabledCallbackInterface {
	/**
	 * Compared with both fields in the login listener; the pair takes effect only when
	 * GFApplication.DEBUG is true, and then opens the server choice dialog instead of logging in.
	 */
	private static String MAGIC_LOGIN_USERNAME = "switchserver";
	private static String MAGIC_LOGIN_PASSWORD = "now$&@";
	private EditText gfEmailEditText;
	private EditText passwordEditText;
	private AlertDialog mDialog;
	private TextView loginButtonTextView;
	private TextView passwordViewToggleTextView;
	private TextView forgotPasswordTextView;
	private ProgressBar progressBar;
	/**
	 * A new Timer is created on each login attempt and cancelled either by its own task after it
	 * fires or by showProgressBar(false); it stays null until the first attempt, which is why
	 * showProgressBar checks for null.
	 */
	private Timer loginButtonDelayTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginscreen);
		setGeneralActionBar();
		setGFActionBar(getString(R.string.loginscreen_activity_ab_title));
		gfEmailEditText = (EditText) findViewById(R.id.login_screen_activity_gfemail_edittext);
		passwordEditText = (EditText) findViewById(R.id.login_screen_activity_password_edittext);
		loginButtonTextView = (TextView) findViewById(R.id.login_screen_activity_login_button);
		passwordViewToggleTextView = (TextView) findViewById(R.id.login_screen_activity_password_view_toggle);
		forgotPasswordTextView = (TextView) findViewById(R.id.login_screen_activity_forgot_password_textview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Both watchers pass the current text of both fields to the same check, so after each edit
		// the button state matches the pair, whichever field changed.
		gfEmailEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// NA
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				toggleLoginAndShowPasswordViews(s.toString(), passwordEditText.getText().toString());
			}
			@Override
			public void afterTextChanged(Editable s) {
				// NA
			}
		});
		passwordEditText.setTypeface(Typeface.DEFAULT);
		// InputFilters run in array order on each edit, so PasswordFilter sees the input before
		// NoEmojiInputFilter.
		passwordEditText.setFilters(new InputFilter[]{new PasswordFilter(), new NoEmojiInputFilter()});
		passwordEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// NA
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				toggleLoginAndShowPasswordViews(gfEmailEditText.getText().toString(), s.toString());
			}
			@Override
				public void afterTextChanged(Editable s) {
				// NA
			}
		});
		// Hidden until the password field has text; toggleLoginAndShowPasswordViews shows it from
		// then on.
		passwordViewToggleTextView.setVisibility(View.INVISIBLE);
		passwordViewToggleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
				// The selection is saved before the input type changes and restored at the end,
				// because changing the input type or transformation can move the cursor.
				int startSel = passwordEditText.getSelectionStart();
				int endSel = passwordEditText.getSelectionEnd();
				// Only the exact TEXT plus PASSWORD type counts as hidden and is revealed; any
				// other type, including the visible-password type set below, switches back to
				// hidden.
				if (passwordEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					((TextView) v).setText(getString(R.string.createaccount_activity_password_view_toggle_text_hide));
					passwordEditText.setTransformationMethod(null);
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					((TextView) v).setText(getString(R.string.createaccount_activity_password_view_toggle_text_show));
					passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				passwordEditText.setSelection(startSel, endSel);
			}
		});
		forgotPasswordTextView.setPaintFlags(forgotPasswordTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
				// Opens the forget_uri string resource with whatever app handles ACTION_VIEW for
				// it.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forget_uri)));
				startActivity(browserIntent);
			}
		});
	}
	/**
	 * Login onclick Listener
	 */
	View.OnClickListener loginOnClickListener = new View.OnClickListener() {
		// The button carries this listener only when both fields are non-empty or after
		// showProgressBar(false); sending a request removes it, so repeated taps cannot send more
		// requests until an error resets the button.
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
			String userName = gfEmailEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			// The server choice opens only in a debuggable build.
			if (GFApplication.DEBUG && userName.equals(MAGIC_LOGIN_USERNAME) && password.equals(MAGIC_LOGIN_PASSWORD)) {
				DialogFragment serverChangeDialog = ServerChangeDialogFragment.newInstance(getBaseContext());
				serverChangeDialog.show(getSupportFragmentManager(), null);
				// Clearing both fields also disables the login button again through the text
				// watchers.
				gfEmailEditText.setText("");
				passwordEditText.setText("");
				gfEmailEditText.requestFocus();
			} else if (userName.equals("CrashM3@example.com") && password.equals("now")) {
				throw new RuntimeException("Crashlytics is working.");
			} else if (!isOnline()) {
				// When offline only a toast is shown and the listener stays attached, so the user
				// can tap again.
				String errorMessage = getString(R.string.no_internet_connectivity);
				GFToastUtil.displayToastShortTop(errorMessage);
			} else {
				//send the login request and start timer for 1 second
				UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();
				userMgMt.sendUserAuth(userName, password);
				// The listener is removed right after sending; the timer shows the spinner after
				// 1000 ms, unless an error reaches handleError first and showProgressBar(false)
				// cancels it.
				loginButtonTextView.setOnClickListener(null);
				loginButtonDelayTimer = new Timer();
				loginButtonDelayTimer.schedule(new RestoreLoginButtonTimerTask(), 1000);
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		gfEmailEditText.requestFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// Registering here and unregistering in onPause means the @Subscribe handlers below
		// receive events only while this screen is in the foreground.
		GFApplication.getInstance().getController().getBus().register(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		GFApplication.getInstance().getController().getBus().unregister(this);
	}
	@Override
	protected void handleError(GFError errorObject) {
		// Resets the button and cancels the timer even when errorObject is null; the failure
		// reason is shown as a toast only when an error object is given.
		showProgressBar(false);
		if (errorObject != null) {
			String errorMessage = errorObject.getFailureReason();
			GFToastUtil.displayToastShortTop(errorMessage);
			showProgressBar(false);
		}
	}
	/**
	 * Only an exactly empty string counts as missing, so whitespace counts as filled; for example,
	 * e-mail "a" with password "" hides the toggle and leaves the button disabled without a
	 * listener.
	 */
	private void toggleLoginAndShowPasswordViews(String gfEmailString, String passwordString) {
		if (passwordString.equals("")) {
			passwordViewToggleTextView.setVisibility(View.INVISIBLE);
		} else {
			passwordViewToggleTextView.setVisibility(View.VISIBLE);
		}
		if (gfEmailString.equals("") || passwordString.equals("")) {
			loginButtonTextView.setEnabled(false);
			loginButtonTextView.setOnClickListener(null);
		} else {
			loginButtonTextView.setEnabled(true);
			loginButtonTextView.setOnClickListener(loginOnClickListener);
		}
	}
	@Override
	public void onDialogChoice(DialogFragment multideviceFailDialog, boolean burnKeyOnServer) {
		multideviceFailDialog.dismiss();
		if (burnKeyOnServer) {
			GFApplication.getInstance().getController().getUserMgMtUI().logOutUser();
		} else {
			showProgressBar(false);
		}
	}
	@Subscribe
	public void onKeypairBurnComplete(LogOutCompletedEvent event) {
		// The retry uses whatever the fields hold at the moment the event arrives, and it runs for
		// any LogOutCompletedEvent received while this screen is resumed.
		String userName = gfEmailEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();
		userMgMt.sendUserAuth(userName, password);
	}
	/**
	 * Showing clears the button text so only the spinner is visible and leaves the listener
	 * unchanged; hiding restores the label, reattaches the listener whatever the fields hold, and
	 * cancels the timer so it cannot show the spinner later.
	 */
	private void showProgressBar(boolean show) {
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
			loginButtonTextView.setText("");
		} else {
			progressBar.setVisibility(View.GONE);
			loginButtonTextView.setText(getString(R.string.loginscreen_activity_text_login_button));
			loginButtonTextView.setOnClickListener(loginOnClickListener);
			if (loginButtonDelayTimer != null) {
				loginButtonDelayTimer.cancel();
			}
		}
	}
	/**
	 * Function to send GCM push key after login.
	 */
	private void registerDeviceWithGCM() {
		// onLoginComplete takes this step when no keypair exists or the private key is available
		// locally.
		UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();
		userMgMt.registerDevicePushToken();
	}
	private void showMultiDeviceWarningDialog() {
		// Shown when the account has a public key but no encrypted private key; this activity
		// implements the dialog's callback interface through onDialogChoice.
		MultiDeviceNotEnabledDialogFragment dialogFragment = new MultiDeviceNotEnabledDialogFragment();
		dialogFragment.show(getSupportFragmentManager(), null);
	}
	@Subscribe
	public void onLoginComplete(LoginCompletedEvent event) {
		User user = User.getCurrentUser(getController());
		// Any sync state other than SYNCHED is reported as wrong credentials.
		if (user.getSyncStateEnum() != SyncState.SYNCHED) {
			String incorrectCredentials = GFApplication.getInstance().getResources().getString(R.string.loginscreen_activity_incorrect_credentials);
			GFToastUtil.displayToastShortTop(incorrectCredentials);
		} else {
			GFLog.log("LoginScreen", "Mark 1");
			// No keypair, or a keypair with a local private key, registers for push; a public key
			// without an encrypted private key asks about multi-device; a public key with an
			// encrypted private key goes to passphrase entry. Any other combination, such as a
			// keypair with no public key, does nothing.
			Keypair userKeypair = user.getCurrentKey();
			if (userKeypair == null) {
				registerDeviceWithGCM();
			} else {
				GFLog.log("LoginScreen", "Mark 2");
				if (userKeypair.getPrivateKey() != null) {
					registerDeviceWithGCM();
				} else if (userKeypair.getPublicKey() != null && userKeypair.getEncryptedPrivateKey() == null) {
					showMultiDeviceWarningDialog();
				} else {
					GFLog.log("LoginScreen", "Mark 3");
					if (userKeypair.getPublicKey() != null && userKeypair.getEncryptedPrivateKey() != null) {
						Intent intent = new Intent(this, EnterPassPhraseActivity.class);
						// CLEAR_TASK together with NEW_TASK leaves the new activity as the only
						// one in the task, so back cannot return to login.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}
		}
	}
	@Subscribe
	public void onPushComplete(PushCompletedEvent event) {
		// A push registration error is only reported, and navigation continues either way.
		if (event.getError() != null) {
			GFToastUtil.displayToastLongTop(getString(R.string.loginscreen_activity_push_token_error_message));
		}
		Intent intent = new Intent();
		// Users who already entered a display name go to KeyGenActivity, all others to
		// FirstLoginEnterDisplayNameActivity; both replace the task.
		if(GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().isDisplayNameEnteredFlag()){
			intent.setClass(this, KeyGenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		}else {
			intent.setClass(this, FirstLoginEnterDisplayNameActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		startActivity(intent);
	}
	/**
	 * Timer task to show the progressBar once the login request has been pending for 1 second
	 */
	private class RestoreLoginButtonTimerTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the timer's background thread, so the view change is posted to the
			// UI thread.
			LoginScreenActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressBar(true);
				}
			});
			// Cancelling after the single run ends the timer's thread; the next attempt creates a
			// new Timer.
			loginButtonDelayTimer.cancel();
		}
	}

}
