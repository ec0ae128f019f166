/*
 * Provides an abstract base activity that wraps each screen's layout in a container with a
 * draggable download-progress view, which it hands to DownloadManager. setContentView gets a
 * manager from DownloadManager.getInstance and registers the activity as its status listener.
 * onResume registers network and storage receivers and starts a loop, every two seconds, that
 * resumes paused or failed downloaders. onPause and onDestroy stop that loop, unregister the
 * receivers and call handlAllBackgroundDownload. Status changes are passed to two abstract
 * callbacks, and the dialog's visibility is carried across activity recreation under the key
 * "dialog".
 */
package com.brabelor.dm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brabelor.dm.DownloadManager.DownloadManagerStatus;
import com.brabelor.dm.DownloadManager.Status;
import com.brabelor.dm.DownloadManager.StatusListener;
import com.brabelor.dm.Downloader.DownloadStatus;

import java.util.ArrayList;

/**
 * This class is layout change handler for the download progress view.
 * Should be used as a super class for activities that show download progress.
 * 
 */
public abstract class DownloadActivity extends AppCompatActivity implements StatusListener {

	public static final String STREAMING_QUALITY = "com.brabelor.musiclib.STREAMING_QUALITY";
	public static final String STREAMING_LOW="2G/EDGE";
	public static final String STREAMING_MEDIUM="3G/Wi-Fi";
	public static final String STREAMING_HIGH="HIGH";
	/**
	 * Only the low and medium labels are offered here; STREAMING_HIGH is not part of this array.
	 */
	public static final String[] StreamingQualityOptionsItems = new String[] { STREAMING_LOW, STREAMING_MEDIUM };
	public NetworkMonitor reciNetworkMonitor;
	public SDCardMoniter sdCardMoniter;
	public final String TAG = "DownloadActivity";
	public DownloadManager downloadManager;
	/**
	 * Set in onCreate from the saved bundle and read by updateContentView to reopen the dialog
	 * once the layout exists.
	 */
	public boolean bDialogStatus;
	public Handler handler = new Handler();

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static DownloadManager flag, not this instance's field, so the saved value
		// reflects the dialog's actual state.
		outState.putBoolean("dialog", DownloadManager.isDialogVisible);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This local shadows the field, so the dialog is reopened here directly and bDialogStatus
		// itself is left unchanged.
		boolean bDialogStatus = savedInstanceState.getBoolean("dialog");
		if (bDialogStatus && downloadManager != null) {
			downloadManager.showDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			bDialogStatus = savedInstanceState.getBoolean("dialog");
		}
	}

	/**
	 * after loading {@link Downloader} instances. checking for paused or failed status 
	 * if so, then resume for download. Repeats every two seconds while the activity is resumed.
	 */
	public Runnable retryRunnable;
	private void retryPausedAndFailedDownloads() {
		retryRunnable = new Runnable() {
			@Override
			public void run() {
				// The chain continues only while retryRunnable is set: onPause removes the posted
				// run and clears it, and each run re-posts itself before scanning.
				if (retryRunnable != null) {
					retryPausedAndFailedDownloads();
				}
			}
		};
		// The next run is posted before the scan, so an exception inside the try block does not
		// break the two-second chain.
		handler.postDelayed(retryRunnable, 2000);
		try {
			ArrayList<Downloader> downloadList = downloadManager.getDownloadList();
			// The list size is read again on each pass, so an entry added or removed during the
			// loop changes the bound.
			for (int i = 0; i < downloadList.size() && downloadList.size() > 0; i++) {
				Downloader downloader = downloadList.get(i);
				int progress = (int) downloader.getProgress();
				String url = downloader.getUrl();
				Log.e(TAG, i + ". retryPausedAndFailedDownloads filepath=" + downloader.getdownlodFilepath() + "; url=" + url + "; progress=" + progress + "%; downloadstatus="
						+ downloader.getStatus() + "; status=" + downloadManager.getStatus(url));
				if (downloader.getStatus() == DownloadStatus.PAUSED) {
					downloader.resume("resume");
				}
				// Status is read again for this check, so it sees any change the PAUSED branch's
				// resume call made.
				if (downloader.getStatus() == DownloadStatus.ERROR) {
					downloader.resume("resume");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created only in updateContentView; dispatchTouchEvent uses it without a null check, so
	 * setContentView(int) must run before touch events arrive.
	 */
	public GestureDetector mDetector;

	/**
	 * sequence of custom progress view & activity layout
	 * 
	 * @param resId
	 */
	private void updateContentView(int resId) {
		try {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the root's layout parameters from XML are not applied.
			ViewGroup mainViewGroup = (ViewGroup) inflater.inflate(resId, null);
			ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.dynamic_layout_design, null);
			LinearLayout mainLayoutParent = (LinearLayout) mainLayout.findViewById(R.id.MainLayoutParentView);
			// The caller's layout is nested inside the container's MainLayoutParentView, while
			// DragableParentView sits in the same container.
			mainLayoutParent.addView(mainViewGroup);
			ViewGroup dragableView = (ViewGroup) mainLayout.findViewById(R.id.DragableParentView);
			// Resolves to the View overload inherited from AppCompatActivity, not the int override
			// below, so this does not recurse.
			setContentView(mainLayout);
			mDetector = new GestureDetector(this, new CustomGestureListener());
			DownloadManager.setMainProgressView(dragableView);
			// In setContentView, downloadManager is assigned only after this method returns, so on
			// the first call the dialog reopens only if the manager was obtained earlier.
			if (bDialogStatus && downloadManager != null) {
				downloadManager.showDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setContentView(int resId) {
		super.setContentView(resId);
		// The plain layout set by super is replaced at once by the wrapped layout built in
		// updateContentView.
		updateContentView(resId);
		if (downloadManager == null) {
			downloadManager = DownloadManager.getInstance(this);
			// The listener is registered here only on the first call; onResume registers it again
			// on every resume.
			downloadManager.setStatusListener(this);
		}
	}

	public DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = DownloadManager.getInstance(this);
		}
		return downloadManager;
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(retryRunnable);
		// Clearing the field stops the chain even if a run has already started, because run checks
		// it before re-posting.
		retryRunnable = null;
		if (downloadManager != null) {
			downloadManager.handlAllBackgroundDownload();
		}
		// The fields stay set after this call, so onDestroy unregisters them a second time; the
		// IllegalArgumentException that throws is caught in unregisterReceivers.
		unregisterReceivers();
	}

	public void setPositionOnScreen(int width, int height) {
		DownloadManager.setPositionOnScreen(width, height);
	}

	@Override
	public void onDestroy() {
		unregisterReceivers();
		if (downloadManager != null) {
			downloadManager.handlAllBackgroundDownload();
		}
		
		super.onDestroy();
	}

	public void registerReceivers() {
		try {
			// New receiver objects replace the old references on each resume, which is why onPause
			// must unregister the previous pair first.
			reciNetworkMonitor = new NetworkMonitor();
			sdCardMoniter = new SDCardMoniter();
			registerReceiver(reciNetworkMonitor, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			IntentFilter iSdCardFilter = new IntentFilter();
			iSdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iSdCardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			iSdCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iSdCardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry file: URIs, so without this scheme the filter would match
			// none of these actions.
			iSdCardFilter.addDataScheme("file");
			registerReceiver(sdCardMoniter, iSdCardFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unregisterReceivers() {
		try {
			if(reciNetworkMonitor!=null)
				unregisterReceiver(reciNetworkMonitor);
			if(sdCardMoniter!=null)
				unregisterReceiver(sdCardMoniter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class CustomGestureListener extends SimpleOnGestureListener {

		public CustomGestureListener() {
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Clears the long-press flag before toggling the progress view.
			DownloadManager.isLongPressed = false;
			if (downloadManager != null) {
				downloadManager.handleProgressBarView();
			}
			return true;
		}
	}

	public abstract void onDownloadStatusChanged(DownloadStatus status, final String url, final String filePath);

	public abstract void onDownloadStatusChanged(Status status, final String url, final String filePath);

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Only events on which the listener returns true, here the double tap, are consumed; all
		// other events go on to normal dispatch.
		if (mDetector.onTouchEvent(e)) {
			return true;
		}
		return super.dispatchTouchEvent(e);
	}

	public DownloadManagerStatus addToDownloadManager(String url) {
		if (downloadManager == null) {
			downloadManager = DownloadManager.getInstance(this);
		}
		return downloadManager.addToDownloadManagerList(url);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (downloadManager == null) {
			downloadManager = DownloadManager.getInstance(this);
		}
		registerReceivers();
		downloadManager.setStatusListener(this);
		retryPausedAndFailedDownloads();
	}

	@Override
	public void onStatusChanged(DownloadStatus downloadstatus, final String url, final String filePath) {
		onDownloadStatusChanged(downloadstatus, url, filePath);
		// Example: COMPLETE maps to Status.COMPLETE, but PAUSED or ERROR passes null, so
		// subclasses must accept a null status.
		Status myStatus = downloadstatus == DownloadStatus.COMPLETE ? Status.COMPLETE : null;
		onDownloadStatusChanged(myStatus, url, filePath);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Dismisses the dialog, calls getScreenDimenstion, then shows it again, so it is rebuilt
		// under the new configuration.
		if (downloadManager != null && DownloadManager.isDialogVisible) {
			downloadManager.dismissDialog();
			downloadManager.getScreenDimenstion();
			downloadManager.showDialog();
		}
	}

}
