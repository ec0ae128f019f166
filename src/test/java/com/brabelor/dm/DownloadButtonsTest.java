/*
 * Drives a download row's buttons and the home tab's pause/resume button. The tests check the
 * status, the row text, the stored sizes, the Range a resume sends and the bytes on disk. Most
 * tests use a 64 KB "held" file, which the test server stops at 32 KB until the gate opens, so a
 * download can be paused or cancelled midway.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brabelor.dm.Downloader.DownloadStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The buttons of a download's row and of the home tab, auto-start off unless a test turns it on. */
public class DownloadButtonsTest extends DownloadTestBase {

	/** Queues a file held half-way, starts it with its row's button and waits for the half and a refresh. */
	private Downloader startHeld(String name) throws Exception {
		serveFile(name, 65536);
		manager.addToDownloadManagerList(url(name));
		// The newest download is the last entry in the manager's list.
		Downloader downloader = manager.getDownload(manager.getDownloadList().size() - 1);
		// With auto-start off, a queued download waits, paused, until its button starts it.
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());
		downloader.btnPauseReume.performClick();
		waitFor(() -> downloader.getDownloadedSize() == 32768);
		// Moving the clock a second lets the row's pending refresh run, so the row text shows the
		// half.
		idleFor(Duration.ofSeconds(1));
		return downloader;
	}

	@Test
	public void pauseKeepsTheBytesAndResumeGoesOnFromThem() throws Exception {
		start();
		Downloader downloader = startHeld("held.bin");
		assertEquals("held.bin", downloader.txtTitle.getText().toString());
		assertEquals("DOWNLOADING", downloader.txtStatus.getText().toString());
		// 32768 of 65536 bytes is 50%, and sizes print in whole KB: 32 KB of 64 KB.
		assertEquals("50%", downloader.txtPercentage.getText().toString());
		assertEquals("32 KB / 64 KB", downloader.txtCompletedSize.getText().toString());
		assertEquals(url("held.bin") + ": 50%", activity.statusLine.getText().toString());

		downloader.btnPauseReume.performClick();
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());
		assertEquals("32768", database().getDownloadInfo(url("held.bin")).getDownloadedSize());
		// Opening the gate lets the server send the rest to the cancelled transfer. Whatever it
		// wrote before stopping stays on disk, so the file holds at least the half but less than
		// the whole.
		gate.countDown();
		awaitTransfers();
		long onDisk = downloaded("held.bin").length();
		assertTrue(onDisk >= 32768 && onDisk < 65536);
		// The cancelled transfer's message restarts the first download 500 ms later; with
		// auto-start off it only shows it paused.
		idleFor(Duration.ofMillis(600));

		// The task runs on the calling thread, so it ends before resume() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		downloader.btnPauseReume.performClick();
		waitFor(() -> "1".equals(database().getStatus(url("held.bin"))));
		// The resume asks for bytes starting at the file's length on disk, so no byte is fetched
		// twice.
		assertEquals("/held.bin bytes=" + onDisk + "-", ranges.get(ranges.size() - 1));
		assertArrayEquals(files.get("/held.bin"), Files.readAllBytes(downloaded("held.bin").toPath()));
	}

	@Test
	public void cancelDropsTheRowAndItsEntry() throws Exception {
		start();
		Downloader downloader = startHeld("held.bin");
		downloader.btnCancel.performClick();
		idle();
		// getStatus reads "" when a URL has no row, so the cancel deleted the entry.
		assertEquals("", database().getStatus(url("held.bin")));
		assertTrue(manager.getDownloadList().isEmpty());
		assertEquals(0, manager.linlayScrollView.getChildCount());

		manager.addToDownloadManagerList(url("other.bin"));
		manager.cancelDownload(url("other.bin"));
		idle();
		assertTrue(manager.getDownloadList().isEmpty());
		// A download cancelled before it ever ran is also dropped, and its URL then reports
		// INCOMPLETE.
		assertEquals(DownloadManager.Status.INCOMPLETE, manager.getStatus(url("other.bin")));
	}

	@Test
	public void cancellingAQueuedDownloadLeavesTheRunningRowRefreshing() throws Exception {
		startWithAutoStartOnWifi();
		serveFile("held.bin", 65536);
		// The executor has one thread; this fetches it so the test can watch its state.
		Thread worker = tasks.submit(Thread::currentThread).get();
		List<Runnable> started = new ArrayList<>();
		// Tasks are collected here instead of run, so the test picks when and on which thread the
		// first one runs.
		ShadowPausedAsyncTask.overrideExecutor(started::add);
		manager.addToDownloadManagerList(url("held.bin"));
		manager.addToDownloadManagerList(url("queued.bin"));
		Downloader running = manager.getDownload(0);
		// The task waits at its first speed sample, after it posted the row's refresh and before
		// it reads, until the row has shown its first value.
		synchronized (running) {
			// While the test holds running's monitor, the task starts on the worker, which blocks
			// once it reaches calculateSpeed.
			tasks.execute(started.get(0));
			spinUntil(() -> worker.getState() == Thread.State.BLOCKED && "calculateSpeed".equals(worker.getStackTrace()[0].getMethodName()));
			// The main thread shows the row's first value while the worker is stuck; leaving the
			// block lets the worker go on.
			idle();
		}
		assertEquals("0 KB / 64 KB", running.txtCompletedSize.getText().toString());

		manager.getDownload(1).btnCancel.performClick();
		waitFor(() -> running.getDownloadedSize() == 32768);
		// The cancelled task's message 11 runs startDownload() on the running one 500 ms later.
		idleFor(Duration.ofSeconds(1));
		assertEquals("32 KB / 64 KB", running.txtCompletedSize.getText().toString());
	}

	@Test
	public void theHomeTabsButtonPausesAndResumesAll() throws Exception {
		start();
		serveFile("held.bin", 65536);
		manager.addToDownloadManagerList(url("held.bin"));
		Downloader downloader = manager.getDownload(0);
		idle();
		// With no network, the button only shows a toast.
		setNetwork(-1);
		DownloadManager.btnPauseResume.performClick();
		assertEquals("Unable to resume download, Internet connection not available.", ShadowToast.getTextOfLatestToast());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		DownloadManager.btnPauseResume.performClick();
		// On mobile data with cellular downloads off, a click leaves the download paused.
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());

		manager.setDownloadCellular(true);
		DownloadManager.btnPauseResume.performClick();
		assertEquals(DownloadStatus.DOWNLOADING, downloader.getStatus());
		waitFor(() -> downloader.getDownloadedSize() == 32768);
		DownloadManager.btnPauseResume.performClick();
		assertEquals(DownloadStatus.PAUSED, downloader.getStatus());
		gate.countDown();
		awaitTransfers();
		// Lets the cancelled transfer end, and its posted messages run, before the Wi-Fi resume.
		idleFor(Duration.ofMillis(500));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		DownloadManager.btnPauseResume.performClick();
		waitFor(() -> "1".equals(database().getStatus(url("held.bin"))));
	}

	@Test
	public void aFlingOnARowNamesItsDirection() throws Exception {
		start();
		manager.addToDownloadManagerList(url("a.bin"));
		View row = manager.getDownload(0).getView();
		long time = SystemClock.uptimeMillis();
		// The touch moves 260 px left over 30 ms, going down at the first point and up at the
		// last.
		float[] xs = { 300, 250, 150, 40 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			row.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, action, xs[i], 50, 0));
		}
		assertEquals("Left Swipe", ShadowToast.getTextOfLatestToast());
	}
}
