package com.rallerex.cyphr.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.bus.UserKeyPairUpdatedEvent;
import com.rallerex.cyphr.comm.util.GFApplication;
import com.rallerex.cyphr.model.Keypair;
import com.rallerex.cyphr.model.SyncState;
import com.rallerex.cyphr.model.User;
import com.squareup.otto.Subscribe;

/**
 * Generates the user's key pair and registers it on the server. Once the key is synched, set-up is
 * marked complete and the multi-device introduction follows.
 */
public class KeyGenActivity extends GFActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keygen);
        if (savedInstanceState == null) {
            getController().getUserMgMtUI().createKeyPairAndSetAsDefault();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GFApplication.getInstance().getController().getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GFApplication.getInstance().getController().getBus().unregister(this);
    }

    @Subscribe
    public void onKeyPairUpdated(UserKeyPairUpdatedEvent event) {
        Keypair key = User.getCurrentUser(getController()).getCurrentKey();
        // A failed registration leaves the key unsynched; this screen stays and the error is shown.
        if (event.isFailure() || key == null || key.getSyncState() != SyncState.SYNCHED.ordinal()) {
            return;
        }
        getController().getUserMgMtUI().markSetUpProcessComplete();
        Intent intent = new Intent(this, MultiDeviceInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
