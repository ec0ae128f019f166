package com.brabelor.dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SDCardMoniter extends BroadcastReceiver {

	public SDCardMoniter() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Downloads are written to external storage: they pause when it goes (unmounted,
			// shared or removed) and, with auto-start on, resume once it is mounted again.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				if (DownloadManager.bAutoStart) {
					DownloadManager.resumeAllDownload();
				}
			} else if (DownloadManager.sInstance != null) {
				DownloadManager.sInstance.pauseAllDownload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
