package com.rallerex.cyphr.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.MessageUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;
import com.rallerex.cyphr.model.Conversation;
import com.rallerex.cyphr.ui.activity.GFActivity;
import com.rallerex.cyphr.ui.activity.HistoryActivity;
import com.rallerex.cyphr.ui.list.HistoryRecyclerAdapter;
import com.rallerex.cyphr.ui.loader.ConversationUpdateLoader;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

/**
 * The conversation list. A deleted conversation leaves the list at once and is deleted for real
 * after UNDO_DELAY, unless Undo is tapped first.
 */
public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Conversation>> {

    public interface AdapterLoadCallBackInterface {
        void onReload();
    }

    private static final int LOADER_CONVERSATIONS = 0x01;
    private static final long UNDO_DELAY = 5000;

    private final HashMap<Long, Runnable> deletingItems = new HashMap<>();
    private final Handler handler = new Handler();
    private MainControllerInterface mainController;
    private HistoryRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyView;
    private View undoBar;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_history, container, false);
        mainController = GFApplication.getInstance().getController();
        emptyView = root.findViewById(R.id.history_empty_text);
        undoBar = root.findViewById(R.id.history_undo_bar);
        recyclerView = (RecyclerView) root.findViewById(R.id.history_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A list view made anew (back from a conversation) takes the adapter that later loads refresh.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClickListener);
                view.setOnLongClickListener(rowLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        return root;
    }

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                ((HistoryActivity) getActivity()).openConversation(adapter.getItem(position).getId(), false);
            }
        }
    };

    private final View.OnLongClickListener rowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return false;
            }
            new AlertDialog.Builder(getActivity())
                    .setItems(new CharSequence[]{getString(R.string.history_activity_delete)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteConversation(position);
                                }
                            }).show();
            return true;
        }
    };

    private void deleteConversation(int position) {
        final Conversation conversation = adapter.getItem(position);
        mainController.getConversationMgMtUI().setConversationDeletionTime(conversation);
        conversation.update();
        final Runnable deletion = new Runnable() {
            @Override
            public void run() {
                deletingItems.remove(conversation.getId());
                mainController.getConversationMgMtUI().deleteConversation(conversation);
                mainController.getConversationMgMtUI().removeConversationDeletionTime(conversation);
                conversation.update();
                undoBar.setVisibility(View.GONE);
            }
        };
        deletingItems.put(conversation.getId(), deletion);
        adapter.delete(position);
        loadCallBack.onReload();
        handler.postDelayed(deletion, UNDO_DELAY);

        undoBar.setVisibility(View.VISIBLE);
        undoBar.findViewById(R.id.history_undo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(deletion);
                deletingItems.remove(conversation.getId());
                mainController.getConversationMgMtUI().removeConversationDeletionTime(conversation);
                conversation.update();
                undoBar.setVisibility(View.GONE);
                reload();
            }
        });
    }

    private void reload() {
        if (isAdded()) {
            Bundle args = new Bundle();
            args.putSerializable(ConversationUpdateLoader.DELETED_ITEMS, new HashMap<>(deletingItems));
            getLoaderManager().restartLoader(LOADER_CONVERSATIONS, args, this).forceLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((GFActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        ((GFActivity) getActivity()).setGFActionBar(getString(R.string.history_activity_title));
        mainController.getBus().register(this);
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        mainController.getBus().unregister(this);
    }

    @Subscribe
    public void onMessageUpdated(MessageUpdatedEvent ev) {
        reload();
    }

    @Override
    public Loader<List<Conversation>> onCreateLoader(int id, Bundle args) {
        return new ConversationUpdateLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<Conversation>> loader, List<Conversation> data) {
        if (adapter == null) {
            adapter = new HistoryRecyclerAdapter(getActivity(), data);
            adapter.setCallBack(loadCallBack);
            recyclerView.setAdapter(adapter);
            loadCallBack.onReload();
        } else {
            adapter.reloadData(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Conversation>> loader) {
    }

    // Shows the empty text whenever the list has been reloaded or shortened.
    private final AdapterLoadCallBackInterface loadCallBack = new AdapterLoadCallBackInterface() {
        @Override
        public void onReload() {
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    };
}
