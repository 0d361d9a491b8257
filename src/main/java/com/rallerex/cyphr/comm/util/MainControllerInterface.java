/*
 * Declares the lookups that managers and other components use to reach the shared Context, DAO
 * container, event bus, polling manager and each manager. Most managers are exposed through a
 * narrow Comm or UI interface, so a caller sees only one side of a manager.
 */
package com.rallerex.cyphr.comm.util;

import android.content.Context;

import com.rallerex.cyphr.bus.GFBus;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinatorInterface;
import com.rallerex.cyphr.manager.ContactMgMtComm;
import com.rallerex.cyphr.manager.ContactMgMtUI;
import com.rallerex.cyphr.manager.ConversationMgMtComm;
import com.rallerex.cyphr.manager.ConversationMgMtUI;
import com.rallerex.cyphr.manager.ErrorMgMtComm;
import com.rallerex.cyphr.manager.FileMgMtComm;
import com.rallerex.cyphr.manager.LockScreenMgMtComm;
import com.rallerex.cyphr.manager.NetworkMgMt;
import com.rallerex.cyphr.manager.UriMgMtComm;
import com.rallerex.cyphr.manager.UserMgMtComm;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.DaoContainer;

public interface MainControllerInterface {

    Context getContext();

    DaoContainer getDaoContainer();

    ConversationMgMtComm getConversationMgMtComm();

    ContactMgMtComm getContactMgMtComm();

    /**
     * The UI-side view. In MainController it is the same object that getConversationMgMtComm
     * returns.
     */
    ConversationMgMtUI getConversationMgMtUI();

    ContactMgMtUI getContactMgMtUI();

    OpsCoordinatorInterface getOpCoordinator();

    FileMgMtComm getFileMgMt();

    UriMgMtComm getUriMgmt();

    UserMgMtComm getUserMgMtComm();

    UserMgMtUI getUserMgMtUI();

    ErrorMgMtComm getErrorMgMtComm();

    /**
     * Returns a concrete class, so callers see all of its public methods.
     */
    NetworkMgMt getNetworkMgMt();

    PollingManager getPollingManager();

    LockScreenMgMtComm getLockScreenManager();

    GFBus getBus();

}
