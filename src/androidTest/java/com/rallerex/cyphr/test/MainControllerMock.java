package com.rallerex.cyphr.test;

import android.content.Context;

import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinatorInterface;
import com.rallerex.cyphr.comm.util.MainController;

/**
 * The real controller and managers, with OpCoordinatorMock as the op coordinator. guid is not
 * used: OpCoordinatorMock reports a fixed one.
 */
public class MainControllerMock extends MainController {
    private final OpCoordinatorMock mOpCoordinatorMock;

    public MainControllerMock(Context context, String userName, String accountId, String guid) {
        super(context);
        mOpCoordinatorMock = new OpCoordinatorMock(this, userName, accountId);
    }

    @Override
    public OpsCoordinatorInterface getOpCoordinator() {
        return mOpCoordinatorMock;
    }
}
