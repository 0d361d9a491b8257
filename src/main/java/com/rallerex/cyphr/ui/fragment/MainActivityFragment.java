/*
 * Base fragment holding state its subclasses share: the argument key for the dual-pane flag, a
 * controller reference, the dual-pane flag (false by default) and the root view; onCreate turns on
 * the options menu.
 */
package com.rallerex.cyphr.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.rallerex.cyphr.comm.util.MainControllerInterface;

public class MainActivityFragment extends Fragment {

    protected static String DUAL_PANE_FLAG = "DualPaneFlag";

    protected MainControllerInterface mController;

    protected boolean mIsDualPane = false;

    /**
     * Root view of fragment
     */
    protected View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
