package com.rallerex.cyphr.comm.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Acts on a connectivity change only if the active network still has the same key after a
 * five-second wait.
 */
public class InterfaceChangeBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Milliseconds: 5000 is 5 seconds.
	 */
	private static final int TIMEOUT = 5000;

	@Override
	public void onReceive(final Context context, Intent intent) {

		// onReceive runs on the main thread, and the five-second sleep would block it, so the work
		// moves to a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
				String newNetworkInfoKey = getNetInfoKey(netInfo);
				String oldNetworkKey = GFApplication.getInstance().getController().getNetworkMgMt().getNetworkInfoKey();

				// before dealing with it, lets see if primary connection has changed at all
				if (!isNetworkChanged(oldNetworkKey, newNetworkInfoKey)) {
					GFLog.log("connection broadcast", "broadcast, but primary connection is unchanged");

				} else {
					GFLog.log("connection broadcast", "sending potential change based on: ");

					String oldNetworkString = oldNetworkKey == null ? "null" : oldNetworkKey;
					String newNetworkString = newNetworkInfoKey == null ? "null" : newNetworkInfoKey;

					GFLog.log("connection broadcast", "old info: " + oldNetworkString);
					GFLog.log("connection broadcast", "new info: " + newNetworkString);

					// run network change after time is up
					processPotentialNetworkChange(netInfo, context);
				}
			}
		}).start();
	}


	private void processPotentialNetworkChange(NetworkInfo netInfo, Context c) {
		// wait before acting on the change
		try {
			// If interrupted, the wait ends early and the check runs anyway.
			Thread.sleep(TIMEOUT);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// get new network pointer after delay to be sure
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo pausedNetInfo = connMgr.getActiveNetworkInfo();

		// 1. if netKey is different when entering pause, it means we have had a multiple of these changes in row
		// so ignore this because it will be handled by the next one in queue
		if (!isNetworkChanged(getNetInfoKey(pausedNetInfo), getNetInfoKey(netInfo))) {

			// 2. if still hasn't changed after delay, update manager
			// Checked and stored under one lock, so of several broadcasts close together only one acts.
			synchronized (InterfaceChangeBroadcastReceiver.class) {
				if (isNetworkChanged(GFApplication.getInstance().getController().getNetworkMgMt().getNetworkInfoKey(), getNetInfoKey(pausedNetInfo))) {
					GFLog.log("network management","Network Update Initiated For: " + (pausedNetInfo == null ? "null" : pausedNetInfo.toString()));

					// The new key is stored before the Wi-Fi work, so a later broadcast with the same
					// key is dropped as already handled.
					GFApplication.getInstance().getController().getNetworkMgMt().setNetworkInfoKey(getNetInfoKey(pausedNetInfo));

					// perform tasks for new connection
					if ((pausedNetInfo != null) &&
							(pausedNetInfo.getType() == ConnectivityManager.TYPE_WIFI) &&
							(pausedNetInfo.isConnected())) {
						GFLog.log("network management", "were connected to wifi now");

						processWifiNetwork(pausedNetInfo);

					}
				} else {
					GFLog.log("connection broadcast", "Aborting update since we already handled it");
				}
			}
		} else {
			GFLog.log("connection broadcast", "connection changed during pause... waiting on next attempt");
		}
	}

	/**
	 * Downloads missing attachments unless there is no current user, their download setting is
	 * null, or the setting equals 2.
	 */
	private void processWifiNetwork(NetworkInfo info) {
		// process any possible wifi specific actions herein

		if (GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser() != null) {
			if (GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getAttachmentDownloadSetting() != null) {

				if (GFApplication.getInstance().getController().getUserMgMtUI().getCurrentUser().getAttachmentDownloadSetting()
						.intValue() != 2) {

					GFApplication.getInstance().getController().getConversationMgMtUI().downloadMissingAttachments();
				}
			}
		}
	}

	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = connMgr.getAllNetworkInfo();
		for (NetworkInfo info : infos) {
			if (info != null) {
				if (info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	private static String getNetInfoKey(NetworkInfo netInfo) {
		String key;
		if (netInfo == null) {
			key = null;
		} else {
			// The key joins extra info, type and connected state; a null extra info with type 1,
			// connected, gives "null1true".
			key = netInfo.getExtraInfo() + netInfo.getType() + (new Boolean(netInfo.isConnected())).toString();
		}
		return key;
	}

	/**
	 * True when exactly one key is null, or when both are non-null and differ; two nulls count as
	 * unchanged.
	 */
	private static boolean isNetworkChanged(String oldNetInfoKey, String newNetInfoKey) {
		boolean networkChanged;
		if ((oldNetInfoKey == null) && (newNetInfoKey == null)) {
			// still null.. so no change
			networkChanged = false;

		} else if ((oldNetInfoKey != null) && (!oldNetInfoKey.equals(newNetInfoKey))) {
			// changed, or changed to null
			networkChanged = true;

		} else if ((newNetInfoKey != null) && (!newNetInfoKey.equals(oldNetInfoKey))) {
			// no longer null
			networkChanged = true;

		} else {
			// no change
			networkChanged = false;
		}
		return networkChanged;
	}

}
