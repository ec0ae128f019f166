/*
 * Receives connectivity broadcasts and writes the active network state into static DownloadManager
 * fields, setting an availability flag and reporting the network type.
 */
package com.brabelor.dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor extends BroadcastReceiver{
	public ConnectivityManager conMgr;
	public NetworkInfo netInfo;

	public NetworkMonitor() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			conMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMgr != null) {
				netInfo = conMgr.getActiveNetworkInfo();
				if (netInfo != null) {
					DownloadManager.netWorkAvailable = true;
					DownloadManager.changeNetworkType(netInfo.getType());
				} else {
					DownloadManager.netWorkAvailable = false;
					// With no active network the type is passed as -1, which is outside the range
					// of the ConnectivityManager type constants.
					DownloadManager
							.changeNetworkType(-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
