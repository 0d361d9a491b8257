/*
 * Base activity for the app's screens, covering lock-screen decisions, bus-driven error toasts,
 * polling and two input filters. onStart registers the start and decides whether to show the lock
 * screen. onResume clears the gallery flag, marks the app as in the foreground, registers the bus
 * listener and starts polling. onPause either launches the lock screen when the screen is off, or
 * schedules a lock unless this instance has already launched one, and then unregisters. Static
 * flags are shared by every activity and carry task-root, gallery and lock state across screens.
 */
package com.rallerex.cyphr.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.WindowManager;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AppBelowMinimumVersionEvent;
import com.rallerex.cyphr.bus.ErrorEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.GFError;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.fragment.ConversationFragment;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.squareup.otto.Subscribe;

import java.util.Date;

public class GFActivity extends AppCompatActivity {
  /**
   * Extra keys placed on the intent that starts the lock screen.
   */
  public static final String LOCK_SCREEN_STARTED_ON_SCREEN_OFF = "LockScreenOnScreenOff";
  public static final String KEY_INTENT = "oldIntent";
  public static final String FROM_SHARE_DIALOG = "FromShareDialog";
  /**
   * Static, so it is shared by every activity; it is set each time a lock-screen launch begins.
   */
  protected static boolean lockScreen = false;
  /**
   * taskRoot turns true the first time any activity starts as task root and stays true.
   * taskRootFirstTime is true only during that first start.
   */
  protected static boolean taskRoot = false;
  protected static boolean taskRootFirstTime = false;
  public static boolean fromGalleryResult = false;

  /**
   * Per instance. It is true when considerLockScreen launched the lock screen, and onPause then
   * skips scheduling another lock.
   */
  private boolean launchedLockScreen = false;

  /**
   * Expects a support action bar to already exist, as set up by subclasses through
   * setSupportActionBar.
   */
  public void setGFActionBar(String title) {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle(title);
  }

  protected void setGeneralActionBar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  protected MainControllerInterface getController() {
    return ((GFApplication) getApplication()).getController();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    GFLog.log("===AR", "GFActivity  OnResult");
    // returning from the gallery
    if (requestCode == ConversationFragment.GALLERY_IMAGE_INTENT_ACTIVITY_REQUEST_CODE) {
      GFLog.log("===AR", "GFActivity  OnResult  TRUE");
      fromGalleryResult = true;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cleared on every resume, so the gallery flag, raised when the picker opens and again in
    // onActivityResult, does not carry past this resume.
    fromGalleryResult = false;
    GFApplication.getInstance().setBackground(false);
    // The base class's subscriptions live in a separate object, registered here and unregistered
    // in onPause, apart from any registration a subclass makes with itself.
    GFApplication.getInstance().getController().getBus().register(busListener);
    GFApplication.getInstance().getController().getPollingManager().start();
  }

  private Object busListener = new Object() {
    @Subscribe
    public void onError(ErrorEvent event) {
      GFActivity.this.handleError(event.getError());
    }

    // Show a top toast when the app is below the minimum supported version.
    @Subscribe
    public void onAppBelowMinimumVersion(AppBelowMinimumVersionEvent event) {
      String appOutOfDate = GFApplication.getInstance().getString(R.string.app_out_of_date_message);
      GFToastUtil.displayToastLongTop(appOutOfDate);
    }
  };

  /**
   * Each call first removes any pending lock and then updates the task-root flags. Next, user
   * management decides whether a lock is due. Without brief exit the lock screen launches at once.
   * With brief exit it launches only once the time since locking reaches the limit: with a limit
   * of 60000, locking 30000 ms ago shows nothing and locking 90000 ms ago launches it. If brief
   * exit is on but the limit or locked time is null, nothing launches and the lock state is not
   * cleared.
   */
  private void considerLockScreen() {
    launchedLockScreen = false;
    getController().getLockScreenManager().removeLock();
    if (isTaskRoot()) {
      if (!taskRoot) {
        taskRoot = true;
        taskRootFirstTime = true;
      } else {
        taskRootFirstTime = false;
      }
    } else {
      taskRootFirstTime = false;
    }
    if (GFApplication.getInstance().getController().getUserMgMtUI().showLockScreen(taskRootFirstTime)
        && !fromGalleryResult) {
      User user = User.getCurrentUser(GFApplication.getInstance().getController());
      if (!user.getEnableBriefExit()) {
        launchedLockScreen = true;
        boolean onScreenOff = false;
        launchLockScreen(onScreenOff);
      } else if (user.getBriefExitTimeLimit() != null && user.getLockedTime() != null && user.getEnableBriefExit()) {
        Date now = new Date();
        long timeDiff = now.getTime() - user.getLockedTime().getTime();
        // The brief exit limit is in milliseconds: past it, the lock screen shows.
        if (timeDiff >= (GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getBriefExitTimeLimit())) {
          launchedLockScreen = true;
          launchLockScreen(false);
        }
      }
    } else {
      // No lock screen needed (not enabled, or returning from the gallery): clear the lock state
      getController().getUserMgMtComm().setLockState(false);
    }
  }

  @Override
  protected void onStart() {
    ((GFApplication) getApplication()).registerActivityStart();
    considerLockScreen();
    super.onStart();
  }

  @Override
  protected void onStop() {
    ((GFApplication) getApplication()).registerActivityStop();
    super.onStop();
  }

  /**
   * Copies this activity's extras, its whole intent under KEY_INTENT, and the screen-off flag onto
   * the lock screen intent. A ShareDialogActivity additionally marks FROM_SHARE_DIALOG and copies
   * the action and MIME type. FLAG_ACTIVITY_NO_HISTORY keeps the lock screen out of the back stack
   * once the user leaves it.
   */
  private void launchLockScreen(boolean onScreenOff) {
    lockScreen = true;
    Intent startIntent = new Intent(this, LockScreenActivity.class);
    startIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      if (this instanceof ShareDialogActivity) {
        GFLog.log("TEST", "this  instanceof ShareDialogActivity");
        extras.putBoolean(FROM_SHARE_DIALOG, true);
        startIntent.setAction(getIntent().getAction());
        startIntent.setType(getIntent().getType());
      } else {
        GFLog.log("TEST", "this NOT   instanceof ShareDialogActivity");
      }
      startIntent.putExtras(extras);
    }
    startIntent.putExtra(KEY_INTENT, getIntent());
    startIntent.putExtra(LOCK_SCREEN_STARTED_ON_SCREEN_OFF, onScreenOff);
    startActivity(startIntent);
  }

  @Override
  protected void onPause() {
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    boolean isScreenOn = powerManager.isScreenOn();
    User user = User.getCurrentUser(GFApplication.getInstance().getController());
    // When the screen is off and the user has the lock screen enabled, the lock screen launches
    // immediately with onScreenOff true. Otherwise a lock is scheduled, unless this instance
    // already launched the lock screen during considerLockScreen.
    if (user != null && !isScreenOn && user.getEnableLockScreen()) {
      GFLog.log("LOCK OUT", "screen is off!");
      launchLockScreen(true);
    } else if (!launchedLockScreen) {
      getController().getLockScreenManager().sheduleLock();
    }
    super.onPause();
    GFApplication.getInstance().getController().getBus().unregister(busListener);
  }

  protected void handleError(GFError gfError) {
    // These error types are not shown to the user.
    if (gfError.getErrorId() == GFError.GFErrorID.MESSAGE_ACKNOLEDGEMENT_ERROR
        || gfError.getErrorId() == GFError.GFErrorID.USER_ACCOUNT_SYNC_ERROR
        || gfError.getErrorId() == GFError.GFErrorID.CONTACT_RETRIEVE_PUBLIC_KEY_ERROR) {
      return;
    }

    // Every other error is shown as a short toast with the message that the error manager maps for
    // it.
    GFToastUtil.displayToastShortTop(getController().getErrorMgMtComm().getUIErrorMessage(gfError));
  }

  protected boolean isOnline() {
    ConnectivityManager cm =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A connecting network also counts as online, and no active network, where netInfo is null,
    // gives false.
    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
      return true;
    }
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Hides the soft keyboard
   */
  public void hideKeyboard() {
    // Works through the window's soft input mode, which stays set on this window after the call.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }


  protected class PasswordFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {

      // the purpose of this filter is to not allow a user to type a space
      for (int i = start; i < end; i++) {
        // A single space anywhere in the inserted text rejects the whole chunk, so pasting "ab c"
        // inserts nothing. Returning null accepts the source unchanged.
        if (source.charAt(i) == ' ') {
          return "";
        }
      }
      return null;

    }

  }

  protected class NoEmojiInputFilter implements InputFilter {
    @Override
    public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
      // Reject any input containing characters outside the ASCII range.
      for (int i = start; i < end; i++) {
        // Any code unit above 127 rejects the whole inserted chunk. That covers emoji, which
        // arrive as surrogate pairs, and also accented letters such as é, which has code 233.
        if (source.charAt(i) > 127) {
          return "";
        }
      }
      return null;
    }
  }
}
