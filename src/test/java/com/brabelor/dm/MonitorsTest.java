/*
 * Tests how the library reacts to connectivity and storage broadcasts and to the activity resuming
 * and pausing. Each test sends the system's broadcast or drives the activity controller, then lets
 * the main thread run until the expected status shows.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.brabelor.dm.Downloader.DownloadStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/** The network and storage receivers, and what the activity does as it resumes and pauses. */
public class MonitorsTest extends DownloadTestBase {

	@Test
	public void aNetworkChangeSetsTheTypeAndResumesWithAutoStart() throws Exception {
		database().updateAutoStartStatus("true");
		setNetwork(-1);
		// The test starts with auto-start on but no network, so the queued download can't run.
		start();
		serveFile("a.bin", 3000);
		manager.addToDownloadManagerList(url("a.bin"));
		Downloader downloader = manager.getDownload(0);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> DownloadManager.txtDownlodManagerNotification.getVisibility() == View.VISIBLE);
		// A connectivity broadcast with no network present shows this notice.
		assertEquals("Internet connection not available...", DownloadManager.txtDownlodManagerNotification.getText().toString());

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> DownloadManager.networkType == ConnectivityManager.TYPE_MOBILE);
		assertEquals(View.GONE, DownloadManager.txtDownlodManagerNotification.getVisibility());
		// Mobile data hides the notice, but with cellular downloads off the download stays paused.
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());

		setNetwork(ConnectivityManager.TYPE_WIFI);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// On Wi-Fi, auto-start resumes the download; the 3000-byte file isn't held, so it
		// completes.
		waitFor(() -> "1".equals(database().getStatus(url("a.bin"))));
	}

	@Test
	public void storageGoingPausesAndStorageMountedResumesWithAutoStart() throws Exception {
		startWithAutoStartOnWifi();
		serveFile("held.bin", 65536);
		manager.addToDownloadManagerList(url("held.bin"));
		Downloader downloader = manager.getDownload(0);
		waitFor(() -> downloader.getDownloadedSize() == 32768);
		Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
		// Any storage action other than mounted pauses every download.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, storage));
		waitFor(() -> downloader.getStatus() == DownloadStatus.PAUSED);

		manager.setDownloadAutoStart(false);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
		idle();
		// Two runs of the main thread give a resume the chance to happen, and with auto-start off
		// none should.
		idle();
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());
		manager.setDownloadAutoStart(true);
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, storage));
		waitFor(() -> downloader.getStatus() == DownloadStatus.DOWNLOADING);
	}

	private int receivers() {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
			// Only the library's own two receiver types are counted.
			count += receiver instanceof NetworkMonitor || receiver instanceof SDCardMoniter ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aResumedActivityRetriesEveryTwoSecondsAndAPausedOnePausesAll() throws Exception {
		start();
		// Both receivers are registered once the activity has resumed.
		assertEquals(2, receivers());
		serveFile("held.bin", 65536);
		manager.addToDownloadManagerList(url("held.bin"));
		Downloader downloader = manager.getDownload(0);
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());
		// Two seconds on, the resumed activity's retry starts the paused download.
		idleFor(Duration.ofSeconds(2));
		assertEquals(DownloadStatus.DOWNLOADING, downloader.getStatus());
		waitFor(() -> downloader.getDownloadedSize() == 32768);

		controller.pause();
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());
		// Pausing the activity pauses the downloads and unregisters both receivers.
		assertEquals(0, receivers());
		gate.countDown();
		awaitTransfers();
		long size = downloaded("held.bin").length();
		idleFor(Duration.ofSeconds(3));
		awaitTransfers();
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());
		// Three more seconds bring no retry: the status and the file length stay as they were
		// after the transfer ended.
		assertEquals(size, downloaded("held.bin").length());
	}
}
