/*
 * Checks the stats tab's counters and speed labels, and the size formatting they use. One small
 * file finishes and a held file stops at half. The test then advances the clock so the tab
 * refreshes while the held transfer is the only current download. The second test pins
 * `showFileSize` and `showFileSizeExt` to 1024-based units.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;


import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

public class StatsTest extends DownloadTestBase {

	@Test
	public void theStatsTabShowsCountsAndSpeeds() throws Exception {
		startWithAutoStartOnWifi();
		serveFile("a.bin", 3000);
		// The held file stops after its first half, 32768 of 65536 bytes, so it stays a current
		// download.
		serveFile("held.bin", 65536);
		manager.addToDownloadManagerList(url("a.bin"));
		manager.addToDownloadManagerList(url("held.bin"));
		assertEquals(2, manager.getTotalNoOfDownloads());
		// Once the 3000-byte file completes, the held file is the only transfer still running.
		waitFor(() -> manager.getDownloadedCount() == 1);
		awaitTransfers();
		// As on a fast network, the held file's task has connected and read its half before
		// startDownload() returns.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasks.execute(task);
			// Each task starts on the pool, and the override blocks until half the held file has
			// arrived, so the bytes are already counted when the stats read them.
			spinUntil(() -> manager.getDownload(0).getDownloadedSize() >= 32768);
		});
		idleFor(Duration.ofMillis(500));
		assertEquals(32768, manager.getDownload(0).getDownloadedSize());
		// Two more seconds of clock give the tab time to refresh with a nonzero speed.
		idleFor(Duration.ofSeconds(2));

		assertEquals("1", manager.txtCurrentDownloads.getText().toString());
		assertEquals("2", manager.txtTotalDownloads.getText().toString());
		assertTrue(DownloadManager.maxSpeed > 0);
		// The maximum-speed label is the byte count passed through `showFileSize` with "/s"
		// appended, so the two formats must agree.
		assertEquals(DownloadManager.showFileSize((long) DownloadManager.maxSpeed) + "/s", manager.txtMaximumSpeed.getText().toString());
		assertTrue(manager.txtSpeed.getText().toString().endsWith(" KB/s"));
	}

	@Test
	public void sizesAreShownIn1024Units() {
		// Zero is shown in KB, while 512 stays in bytes, since it is under 1024.
		assertEquals("0 KB", DownloadManager.showFileSize(0));
		assertEquals("512 B", DownloadManager.showFileSize(512));
		// 1536 / 1024 = 1.5, shown with one decimal. Whole results such as 5 MB drop the ".0".
		assertEquals("1.5 KB", DownloadManager.showFileSize(1536));
		assertEquals("5 MB", DownloadManager.showFileSize(5L * 1024 * 1024));
		// A negative size gives "0" with no unit.
		assertEquals("0", DownloadManager.showFileSizeExt(-1));
		assertEquals("1.5", DownloadManager.showFileSizeExt(1536));
	}
}
