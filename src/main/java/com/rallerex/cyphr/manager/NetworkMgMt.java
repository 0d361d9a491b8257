/*
 * Stores one network-info string in the private "mtPrefs" SharedPreferences file and reads it
 * back.
 */
package com.rallerex.cyphr.manager;

import android.content.Context;

import com.rallerex.cyphr.comm.util.MainControllerInterface;

public class NetworkMgMt implements NetworkMgMtComm {
    private MainControllerInterface mController;

    private String NETWROK_INFO_KEY = "network_info_key";

    public NetworkMgMt(MainControllerInterface controller) {
        mController = controller;
    }

    @Override
    public void setNetworkInfoKey(String networkInfoKey) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        mController.getContext()
                .getSharedPreferences("mtPrefs", Context.MODE_PRIVATE)
                .edit().putString(NETWROK_INFO_KEY, networkInfoKey)
                .apply();
    }

    @Override
    public String getNetworkInfoKey() {
        // Returns null until a value has been stored.
        return mController.getContext()
                .getSharedPreferences("mtPrefs", Context.MODE_PRIVATE)
                .getString(NETWROK_INFO_KEY, null);
    }
}
