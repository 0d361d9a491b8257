/*
 * Builds one of each app manager, plus a shared DAO container, polling manager and event bus, and
 * hands them out through MainControllerInterface. Most managers receive the controller itself, so
 * they can reach one another through these getters rather than holding direct references. The
 * conversation, contact and user managers are each exposed under two narrower interfaces, a Comm
 * view and a UI view, backed by the same object. The constructor's order decides which fields are
 * already set when a manager's own constructor runs.
 */
package com.rallerex.cyphr.comm.util;

import android.content.Context;

import com.rallerex.cyphr.bus.GFBus;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinator;
import com.rallerex.cyphr.comm.opcoordinator.OpsCoordinatorInterface;
import com.rallerex.cyphr.manager.ContactMgMt;
import com.rallerex.cyphr.manager.ContactMgMtComm;
import com.rallerex.cyphr.manager.ContactMgMtUI;
import com.rallerex.cyphr.manager.ConversationMgMt;
import com.rallerex.cyphr.manager.ConversationMgMtComm;
import com.rallerex.cyphr.manager.ConversationMgMtUI;
import com.rallerex.cyphr.manager.ErrorMgMt;
import com.rallerex.cyphr.manager.ErrorMgMtComm;
import com.rallerex.cyphr.manager.FileMgMt;
import com.rallerex.cyphr.manager.FileMgMtComm;
import com.rallerex.cyphr.manager.LockScreenMgMt;
import com.rallerex.cyphr.manager.LockScreenMgMtComm;
import com.rallerex.cyphr.manager.NetworkMgMt;
import com.rallerex.cyphr.manager.UriMgMt;
import com.rallerex.cyphr.manager.UriMgMtComm;
import com.rallerex.cyphr.manager.UserMgMt;
import com.rallerex.cyphr.manager.UserMgMtComm;
import com.rallerex.cyphr.manager.UserMgMtUI;
import com.rallerex.cyphr.model.DaoContainer;

/**
 * Controller all modules are separated and managed by this one controller.
 */
public class MainController implements MainControllerInterface {
    public OpsCoordinator mOpcoordinator;

    public ConversationMgMt mConversationMgMt;

    public ContactMgMt mContactMgMt;

    public UserMgMt mUserMgMt;

    public FileMgMt mFileMgMt;

    /**
     * Holds an ErrorMgMt, but the field is typed as the Comm interface, so code using this field
     * sees only that view.
     */
    public ErrorMgMtComm mErrorMgMt;

    public UriMgMt mUriMgmt;

    public NetworkMgMt mNetworkMgMt;

    /**
     * Built without the controller: its timer task looks the controller up through GFApplication
     * each time it fires.
     */
    public PollingManager pollingManager;

    public LockScreenMgMt lockScreenMgMt;

    /**
     * The same Context is passed to DaoContainer and LockScreenMgMt and returned by getContext.
     */
    private Context mContext;

    private DaoContainer mDaoContainer;

    private GFBus mBus;


    public MainController(Context ctx) {
        mContext = ctx;
        // Created before any manager, so a manager that calls getDaoContainer while being
        // constructed already finds it.
        mDaoContainer = new DaoContainer(mContext);
        // Each manager receives this before the constructor has finished, so any field assigned
        // further down is still null if a manager reads it while being constructed.
        mOpcoordinator = new OpsCoordinator(this);
        mConversationMgMt = new ConversationMgMt(this);
        mContactMgMt = new ContactMgMt(this);
        mUserMgMt = new UserMgMt(this);
        mFileMgMt = new FileMgMt(this);
        mErrorMgMt = new ErrorMgMt(this);
        mUriMgmt = new UriMgMt(this);
        mNetworkMgMt = new NetworkMgMt(this);
        pollingManager = new PollingManager();
        lockScreenMgMt = new LockScreenMgMt(this, mContext);
        // Assigned last, so getBus returns null to any manager that calls it from its own
        // constructor.
        mBus = new GFBus();
    }


    @Override
    public Context getContext() {
        return mContext;
    }


    @Override
    public DaoContainer getDaoContainer() {
        return mDaoContainer;
    }


    @Override
    public ConversationMgMtComm getConversationMgMtComm() {
        return mConversationMgMt;
    }


    @Override
    public ContactMgMtComm getContactMgMtComm() {
        return mContactMgMt;
    }


    /**
     * Returns the same object as getConversationMgMtComm, seen through its UI interface.
     */
    @Override
    public ConversationMgMtUI getConversationMgMtUI() {
        return mConversationMgMt;
    }


    @Override
    public ContactMgMtUI getContactMgMtUI() {
        return mContactMgMt;
    }


    @Override
    public OpsCoordinatorInterface getOpCoordinator() {
        return mOpcoordinator;
    }


    /**
     * Despite the getter's name, it returns only the Comm view of the file manager.
     */
    @Override
    public FileMgMtComm getFileMgMt() {
        return mFileMgMt;
    }


    @Override
    public UriMgMtComm getUriMgmt() {
        return mUriMgmt;
    }


    @Override
    public UserMgMtComm getUserMgMtComm() {
        return mUserMgMt;
    }


    @Override
    public UserMgMtUI getUserMgMtUI() {
        return mUserMgMt;
    }


    @Override
    public ErrorMgMtComm getErrorMgMtComm() {
        return mErrorMgMt;
    }


    /**
     * Unlike most getters here, it returns the concrete manager class rather than a narrower
     * interface.
     */
    @Override
    public NetworkMgMt getNetworkMgMt() {
        return mNetworkMgMt;
    }


    @Override
    public PollingManager getPollingManager() {
        return pollingManager;
    }


    @Override
    public LockScreenMgMtComm getLockScreenManager() {
        return lockScreenMgMt;
    }


    @Override
    public GFBus getBus() {
        return mBus;
    }
}
