/*
 * Lets the current user switch the account to multi-device mode with a passphrase and a retention
 * period, or change the retention period if the account is already in that mode. The retention
 * period is kept as "N <days suffix>" in a text view, and every request parses N back from that
 * label and sends N × 24 hours to UserMgMtUI. In setup, the submit button checks the passphrase,
 * shows a warning dialog, and on confirmation calls switchToMultiDeviceMode. Outcomes come in as
 * AccountUpdatedEvent on the Otto bus, which this fragment only receives between onResume and
 * onPause. wasMultiDevice records the mode just before each request so the event handler can tell
 * a fresh conversion from a retention update.
 */
package com.rallerex.cyphr.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.AccountUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.UserOperationMode;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.toast.GFToastUtil;
import com.squareup.otto.Subscribe;

public class SettingsMultiDeviceSettingsFragment extends SettingsDetailFragment  {
    /**
     * Hours per day, used to turn the picked days into the hours passed to UserMgMtUI, e.g. 15
     * days become 360 hours.
     */
    public static final int H24 = 24;
    /**
     * Intent extra key, set to true on the HistoryActivity intent after a successful conversion.
     */
    public static String SHOW_MULTI_DEVICE_DIALOG = "ShowMultiDeviceDialog";

    private EditText passPhraseEditText;
    private LinearLayout parentLayout;
    private RelativeLayout dataRetentionLayout;
    private TextView dataRetentionText;
    private RelativeLayout numberPickerLayout;
    private NumberPicker numberPicker;

    private TextView submitButtonTextView;
    private View progressBar;
    private LinearLayout passPhraseWarningLayout;
    private TextView passphraseTitle;
    private FrameLayout updateButtonLayout;

    private View dataRetentionDividerView;
    /**
     * Mode captured right before each request and read in onAccountUpdate; only a success while
     * this is false restarts into HistoryActivity.
     */
    private boolean wasMultiDevice = false;
    /**
     * Resolved once when the fragment is constructed, so the application controller must already
     * exist by then.
     */
    private UserMgMtUI userMgMt = GFApplication.getInstance().getController().getUserMgMtUI();

    /**
     * Bound to the looper of the thread that constructs the fragment; only used to delay and
     * cancel the spinner runnable.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs 500 ms after setProgressBar(true) unless setProgressBar(false) removes it first, so a
     * fast response never flashes the spinner.
     */
    private Runnable mProgressShowRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
            submitButtonTextView.setText("");
        }
    };

    /**
     * Stores the dual-pane flag under the parent's DUAL_PANE_FLAG key in the arguments bundle.
     */
    public static Fragment newInstance(boolean isDualPane){
        SettingsMultiDeviceSettingsFragment f = new SettingsMultiDeviceSettingsFragment();

        Bundle b = new Bundle();
        b.putBoolean(DUAL_PANE_FLAG, isDualPane);

        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root is inherited and findViewById reads from it, so every lookup below must come after
        // this assignment.
        root = inflater.inflate(R.layout.fragment_multidevicesettings, container, false);

        ((GFActivity)getActivity()).setGFActionBar(getString(R.string.multideviceinfoactivity_ab_title));

        passPhraseWarningLayout = (LinearLayout) findViewById(R.id.multidevicesettings_activity_pass_phrase_warning);

        submitButtonTextView = (TextView) findViewById(R.id.multideviceinfoactivity_setup_button);
        passPhraseEditText = (EditText) findViewById(R.id.multidevicesettings_activity_pass_phrase_edit_text);
        dataRetentionText = (TextView) findViewById(R.id.multidevicesettings_activity_data_retention_text);
        progressBar = findViewById(R.id.progressBar);
        passphraseTitle = (TextView)findViewById(R.id.multidevicesettings_activity_pass_phrase_title);
        updateButtonLayout = (FrameLayout) findViewById(R.id.multideviceinfoactivity_setup_button_layout);

        // set button text
        if (userMgMt.getCurrentUser().getOperationModeEnum() == UserOperationMode.MULTI_DEVICE) {
            submitButtonTextView.setText(getString(R.string.multidevicesettingsactivity_update_button_text));
        }
        else {
            submitButtonTextView.setText(getString(R.string.multidevicesettingsactivity_setup_button_text));
        }

        // show number picker dialog when clicking retention block
        findViewById(R.id.multidevicesettings_activity_retention_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog view is inflated again on each click, so numberPicker always points
                // at the picker of the newest dialog.
                View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_data_retention, null);

                // set dialog size
                Rect displayRectangle = new Rect();
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                // Width is 60% of the visible window frame, e.g. a 1080 px wide frame gives a 648
                // px wide dialog.
                dialoglayout.setLayoutParams(new ViewGroup.LayoutParams((int) (displayRectangle.width() *
                        0.6f), dialoglayout.getHeight()));

                // set up number picker
                numberPicker = (NumberPicker) dialoglayout.findViewById(R.id.numberPicker1);
                // Keeps the picker's inner text field from taking focus, so the value is chosen by
                // scrolling rather than typed.
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                numberPicker.setMaxValue(30);
                numberPicker.setMinValue(1);
                // Seeds the picker from the label's leading number, e.g. "15 days" gives 15; the
                // label must start with an integer followed by a space, or parseInt throws.
                numberPicker.setValue(Integer.parseInt(dataRetentionText.getText().toString().split(" ")[0]));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label is rewritten first because the retention update below parses
                        // the days back from it.
                        dataRetentionText.setText(String.valueOf(numberPicker.getValue()) + " " +
                                getString(R.string.multidevicesettingsactivity_days_suffix));
                        // don't configure retention time for no-multi-device; done in submit
                        if (userMgMt.getCurrentUser().getOperationModeEnum() ==
                                UserOperationMode.MULTI_DEVICE) {
                            // Always true inside this branch, so the account event from this
                            // update does not restart the app.
                            wasMultiDevice = userMgMt.getCurrentUser().getOperationModeEnum() ==
                                    UserOperationMode.MULTI_DEVICE;
                            // For example, picking 7 gives "7 days", then 7, then 168 hours,
                            // applied at once without pressing submit.
                            int valueDays = Integer.valueOf(dataRetentionText.getText().toString().split(" ")[0]);
                            int valueHours = valueDays * H24;
                            userMgMt.updateRetentionTime(valueHours);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setView(dialoglayout);
                builder.setTitle(getString(R.string.multidevicesettingsactivity_dialog_title));
                AlertDialog alertDialog = builder.create();
                // The size is applied to the dialog window after create() and before show().
                alertDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.6f), dialoglayout.getHeight());
                alertDialog.show();
            }
        });

        // handle setup/update button click
        submitButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases follow. Empty passphrase outside multi-device mode asks for one. A
                // non-empty passphrase outside that mode goes to the warning dialog. In
                // multi-device mode, any text is ignored and only the retention time is updated.
                String passphrase = passPhraseEditText.getText().toString();

                // PASSPHRASE REQUIRED ON SETUP
                if (TextUtils.isEmpty(passphrase) && userMgMt.getCurrentUser().getOperationModeEnum() !=
                        UserOperationMode.MULTI_DEVICE) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.multidevicesettingsactivity_enterpassphrase_title))
                            .setMessage(getString(R.string.multidevicesettingsactivity_enterppassphrase))

                                    // Specifying a listener allows you to take an action before dismissing the dialog.
                                    // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()

                            {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                // SHOW PASSPHRASE WARNING ON SETUP
                else if (!TextUtils.isEmpty(passphrase) && userMgMt.getCurrentUser().getOperationModeEnum()
                        != UserOperationMode.MULTI_DEVICE) {
                    // Disables the button before the warning; both ways of leaving the dialog
                    // without confirming call setProgressBar(false) to enable it again.
                    setProgressBar(true);
                    showPasswordWarningDialog();
                }
                // ALREADY MULTI-DEVICE: SHOW THROBBER AND UPDATE RETENTION TIME
                else {
                    setProgressBar(true);

                    // True in this branch, so a successful update leaves the screen in place.
                    wasMultiDevice = userMgMt.getCurrentUser().getOperationModeEnum() == UserOperationMode.MULTI_DEVICE;
                    int valueDays = Integer.valueOf(dataRetentionText.getText().toString().split(" ")[0]);
                    int valueHours = valueDays * H24;
                    userMgMt.updateRetentionTime(valueHours);
                }
            }
        });

        // Stored retention is in hours and becomes whole days by integer division, e.g. 360
        // becomes 15. A value of 0 or below falls back to 15 days.
        int rTime = (userMgMt.getCurrentUser().getRetentionTime() > 0) ?
                userMgMt.getCurrentUser().getRetentionTime() / H24 : 15;
        dataRetentionText.setText(rTime + " " +
                getString(R.string.multidevicesettingsactivity_days_suffix));

        // already multi-device? hide passphrase
        if (userMgMt.getCurrentUser().getOperationModeEnum() == UserOperationMode.MULTI_DEVICE) {
            // The passphrase is only used for setup, so its input, info, warning and the update
            // button layout are hidden once multi-device is active.
            passPhraseEditText.setVisibility(View.GONE);
            findViewById(R.id.multidevicesettings_activity_pass_phrase_info).setVisibility(View.GONE);
            passPhraseWarningLayout.setVisibility(View.GONE);
            passphraseTitle.setVisibility(View.GONE);
            updateButtonLayout.setVisibility(View.GONE);
        }

        return root;
    }

    /**
     * true disables the button and schedules the spinner. false removes every pending spinner
     * post, hides the spinner, restores the setup label and enables the button again. Setup calls
     * true twice, once on submit and once on confirmation, and each call posts the runnable again.
     */
    void setProgressBar(boolean visibility) {
        if (visibility) {
            submitButtonTextView.setEnabled(false);
            mHandler.postDelayed(mProgressShowRunnable, 500L);
        } else {
            mHandler.removeCallbacks(mProgressShowRunnable);
            progressBar.setVisibility(View.INVISIBLE);
            submitButtonTextView.setText(getString(R.string.multidevicesettingsactivity_setup_button_text));
            submitButtonTextView.setEnabled(true);
        }
    }

    /**
     * Last confirmation before conversion. Confirm starts the switch; cancel, back or a tap
     * outside the dialog resets the button.
     */
    private void showPasswordWarningDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.multi_device_dialog_passphrase_warning_enable_title))
                .setMessage(getString(R.string.multi_device_dialog_passphrase_warning))
                .setPositiveButton(R.string.multi_device_dialog_passphrase_warning_enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // SHOW PROGRESS BAR AND PROCEED WITH CONVERSION
                        setProgressBar(true);

                        wasMultiDevice = userMgMt.getCurrentUser().getOperationModeEnum() ==
                                UserOperationMode.MULTI_DEVICE;
                        // Days and passphrase are read when the user confirms, not when submit was
                        // pressed.
                        int valueDays = Integer.valueOf(dataRetentionText.getText().toString().split(" ")[0]);
                        int valueHours = valueDays * H24;
                        // wasMultiDevice is false here, so a successful AccountUpdatedEvent
                        // afterwards restarts into HistoryActivity.
                        userMgMt.switchToMultiDeviceMode(passPhraseEditText.getText().toString(), valueHours);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setProgressBar(false);
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        setProgressBar(false);
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes only while resumed. Otto does not deliver events posted while paused to this
        // fragment, so a result that arrives then is missed.
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    /**
     * On success with wasMultiDevice false, HistoryActivity starts in a fresh task with the
     * multi-device dialog flag. On success after a retention update, nothing happens. On failure,
     * the button is reset and a short toast is shown.
     */
    @Subscribe
    public void onAccountUpdate(AccountUpdatedEvent accountUpdatedEvent) {
        GFLog.log("MultiDeviceSettingsActivty", "in receiver");
        if (!accountUpdatedEvent.isFailure()) {
            if (!wasMultiDevice) {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the current back stack, so Back cannot
                // return to these settings.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(SHOW_MULTI_DEVICE_DIALOG, true);
                startActivity(intent);
            }
        } else {
            setProgressBar(false);
            GFToastUtil.displayToastShortTop(getString(R.string.multidevicesettingsactivity_md_failed));
        }
    }
}
