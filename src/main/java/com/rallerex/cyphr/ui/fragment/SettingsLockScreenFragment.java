/*
 * Shows the lock-screen settings page: a master lock switch, a brief-exit switch with a time-limit
 * picker, and a change-passcode row. onCreateView inflates the layout, caches the current user and
 * the views, and wires the brief-exit and passcode listeners. onResume then syncs the lock switch
 * from the user and attaches its listener. Turning the lock on does not write the user flag here;
 * it opens the passcode-entry screen, either in the settings detail pane when dual-pane or in a
 * new SettingsDetailActivity. setControls and setBriefExitControls re-read the user's stored flags
 * on every call and enable, grey and label the rows to match.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.User;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.SettingsDetailActivity;
import com.rallerex.cyphr.ui.dialog.LockScreenBriefExitDialogFragment;

public class SettingsLockScreenFragment extends SettingsDetailFragment {

    private SwitchCompat lockScreenSwitch;
    private TextView briefExitTitle;
    private SwitchCompat briefExitSwitch;

    private LinearLayout briefExitLimitBar;
    private RelativeLayout briefExitBar;
    private TextView briefExitValue;
    private TextView briefExitTimeLimitTitle;
    private TextView changePasscodeTitle;
    private RelativeLayout changePasscodeBar;
    /**
     * Fetched once in onCreateView and read on every refresh. setBriefExitControls reads the
     * brief-exit flag from this object right after the manager's setEnableBriefExit call, so the
     * shown state depends on that call updating this same user.
     */
    private User currentUser;

    /**
     * The dual-pane choice is kept in the arguments bundle under DUAL_PANE_FLAG, which the
     * platform keeps when it recreates the fragment.
     */
    public static Fragment newInstance(boolean isDualPane) {
        SettingsLockScreenFragment sFragment = new SettingsLockScreenFragment();
        Bundle args = new Bundle();
        args.putBoolean(DUAL_PANE_FLAG, isDualPane);
        sFragment.setArguments(args);
        return sFragment;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Synced from the stored flag before the listener is attached. On the first resume no
        // listener exists yet, so this call does not open the passcode screen.
        lockScreenSwitch.setChecked(currentUser.getEnableLockScreen());

        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning the lock on only navigates to passcode entry and leaves the user flag
                // unchanged, so setControls below still sees the lock as disabled.
                if (isChecked) {
                    if (mIsDualPane) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings_detail, LockScreenFragment.
                                        newInstance(mIsDualPane, LockScreenFragment.LockScreenType.CHANGE_PASSCODE_FIRST)).commit();
                    } else {
                        Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                        intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN,
                                SettingsDetailActivity.SettingsDetailScreens.LOCK_SCREEN_ENTER_PASSCODE);
                        startActivity(intent);
                    }
                } else {
                    // Turning the lock off is written straight to the user, with no passcode
                    // prompt.
                    currentUser.setEnableLockScreen(isChecked);

                }
                // Refresh after either branch so the dependent rows follow the stored flag, not
                // the switch position.
                setControls();
            }
        });
        setControls();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.activity_lockscreensettings, container, false);
        currentUser = GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser();
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.locksettings_action_bar_title));
        lockScreenSwitch = (SwitchCompat) findViewById(R.id.locksettings_lockscreen_switch);
        briefExitSwitch = (SwitchCompat) findViewById(R.id.locksettings_briefexit_switch);
        briefExitLimitBar = (LinearLayout) findViewById(R.id.locksettings_briefexitlimit_bar);
        briefExitBar = (RelativeLayout) findViewById(R.id.locksettings_briefexit_bar);
        briefExitValue = (TextView) findViewById(R.id.locksettings_briefexitlimit_value);
        briefExitTitle = (TextView) findViewById(R.id.locksettings_briefexit_title);
        briefExitTimeLimitTitle = (TextView) findViewById(R.id.locksettings_briefexitlimit_title);
        changePasscodeTitle = (TextView) findViewById(R.id.locksettings_changepascode_title);
        changePasscodeBar = (RelativeLayout) findViewById(R.id.locksettings_changepascode_bar);
        // The brief-exit switch is synced once, at view creation, not in onResume.
        briefExitSwitch.setChecked(currentUser.getEnableBriefExit());

        briefExitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the value through the manager first and then refreshes from currentUser.
                // Refreshing first would show the old value.
                GFApplication.getInstance().getController().getUserMgMtUI().setEnableBriefExit(isChecked);
                setBriefExitControls();
            }
        });

        briefExitValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = LockScreenBriefExitDialogFragment.
                        newInstance(getActivity(), mIsDualPane, briefExitValue);
                dialog.show(getActivity().getSupportFragmentManager(), "briefExitSelect");
            }
        });
        changePasscodeBar = (RelativeLayout) findViewById(R.id.locksettings_changepascode_bar);
        changePasscodeBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Change passcode starts at the old-passcode step, while the lock switch starts
                // with CHANGE_PASSCODE_FIRST. Dual pane swaps the detail container; single pane
                // opens a new SettingsDetailActivity.
                if (mIsDualPane) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings_detail, LockScreenFragment.
                                    newInstance(mIsDualPane, LockScreenFragment.LockScreenType.CHANGE_PASSCODE_OLD)).commit();
                } else {
                    Intent intent = new Intent(getActivity(), SettingsDetailActivity.class);
                    intent.putExtra(SettingsDetailActivity.SETTINGS_DETAIL_SCREEN,
                            SettingsDetailActivity.SettingsDetailScreens.LOCK_SCREEN_CHANGE_PASSCODE);
                    startActivity(intent);
                }
            }
        });
        return root;
    }

    /**
     * sets controls based on enable lock screen switch
     */
    private void setControls() {
        // Every row below the master switch depends on this flag. When the lock is off, the
        // passcode row is disabled and its title uses the muted colour. The brief-exit rows then
        // get their own refresh.
        boolean lockEnabled = currentUser.getEnableLockScreen();

        changePasscodeBar.setEnabled(lockEnabled);
        changePasscodeTitle.setTextColor(getResources().getColor(lockEnabled ? R.color.dark_grey : R.color.new_conversation_activity_username_text_color));

        briefExitTitle.setEnabled(lockEnabled);
        briefExitSwitch.setEnabled(lockEnabled);
        briefExitLimitBar.setEnabled(lockEnabled);
        setBriefExitControls();
    }


    /**
     * sets controls based on brief exit switch
     */
    private void setBriefExitControls() {

        boolean lockEnabled = currentUser.getEnableLockScreen();
        boolean briefExitEnabled = currentUser.getEnableBriefExit();

        // The brief-exit bar follows only the lock flag, but the limit title and value need both
        // flags. So turning brief exit off greys out the limit while its own switch stays usable.
        briefExitBar.setEnabled(lockEnabled);

        briefExitTimeLimitTitle.setEnabled(lockEnabled && briefExitEnabled);
        briefExitValue.setEnabled(lockEnabled && briefExitEnabled);

        int exitValues[];
        // Defaults to the first entry when no limit is stored or when the stored seconds match no
        // entry.
        int currentBriefValuePosition = 0;
        exitValues = getResources().getIntArray(R.array.locksettings_briefexitlimit_seconds_array);

        if (currentUser.getBriefExitTimeLimit() != null) {
            int currentValue = currentUser.getBriefExitTimeLimit();

            // Linear search for the stored seconds value. The loop does not stop at a match, so
            // with duplicate entries the last one wins. Example: a stored limit equal to
            // exitValues[2] gives position 2, which selects the third label.
            for (int i = 0; i < exitValues.length; i++) {
                if (exitValues[i] == currentValue) {

                    currentBriefValuePosition = i;
                }
            }
        }

        // The label array is indexed with the position found in the seconds array, so the two
        // arrays must be parallel. When brief exit is off, the value shows the disabled string
        // whatever limit is stored.
        briefExitValue.setText(briefExitEnabled ?
                getResources().getStringArray(R.array.locksettings_briefexitlimit_array)[currentBriefValuePosition] :
                getString(R.string.settings_disabled));
    }

}
