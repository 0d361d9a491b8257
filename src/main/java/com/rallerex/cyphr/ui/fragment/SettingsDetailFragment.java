/*
 * Provides the base for settings detail screens. It holds the inflated root view and the argument
 * key for the dual-pane flag, along with helpers for view lookup, controller access and the soft
 * keyboard. Subclasses assign root in onCreateView before using findViewById.
 */
package com.rallerex.cyphr.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.comm.util.MainControllerInterface;

public class SettingsDetailFragment extends Fragment {
    /**
     * This field is package-private and set by subclasses; findViewById throws while it is still
     * null.
     */
    View root;
    protected boolean mIsDualPane = false;
    /**
     * Every subclass uses this key both when writing its newInstance arguments and when reading
     * them in onCreateView, so it must stay the same on both sides.
     */
    protected static String DUAL_PANE_FLAG = "DualPaneFlag";

    public static Fragment newInstance() {
        SettingsDetailFragment sFragment = new SettingsDetailFragment();
        return sFragment;
    }

    protected View findViewById(int id) {
        return root.findViewById(id);
    }

    protected MainControllerInterface getController() {
        return GFApplication.getInstance().getController();
    }

    public void showKeyboard() {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * This does two things: the window mode keeps the keyboard hidden on later focus changes, and
     * hideSoftInputFromWindow closes it now, using v's token to identify the window.
     */
    public void hideKeyboard(View v) {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.
                        SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected
        // callbacks would not be invoked.
        setHasOptionsMenu(true);
    }

}
