package com.rallerex.cyphr.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.FetchMessagesEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.squareup.otto.Subscribe;

/**
 * Shows the progress of the first message fetch after a multi-device login. When it is done
 * (total of total, or 0 of 0), notifications are turned back on, set-up is marked complete and
 * history opens.
 */
public class WaitLoadingMessagesDialogFragment extends DialogFragment {
    private MainControllerInterface mController = GFApplication.getInstance().getController();
    private TextView progressTextView;

    public static WaitLoadingMessagesDialogFragment newInstance() {
        return new WaitLoadingMessagesDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.dialog_wait_loading_messages, container);
        progressTextView = (TextView) v.findViewById(R.id.waitloadingmessages_dialog_progress_textview);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mController.getBus().register(this);
        // Polling skips users whose set-up is incomplete, so the first fetch is started here.
        mController.getConversationMgMtUI().refreshMessageList();
    }

    @Override
    public void onPause() {
        super.onPause();
        mController.getBus().unregister(this);
    }

    @Subscribe
    public void onFetchMessages(FetchMessagesEvent event) {
        progressTextView.setText(getString(R.string.waitloadingmessages_dialog_progress,
                event.getCurrentMessage(), event.getTotalMessages()));
        if (event.getCurrentMessage() == event.getTotalMessages()) {
            mController.getUserMgMtUI().setNotificationsEnabled(true);
            mController.getUserMgMtUI().markSetUpProcessComplete();
            Intent intent = new Intent(getActivity(), HistoryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            dismiss();
        }
    }
}
