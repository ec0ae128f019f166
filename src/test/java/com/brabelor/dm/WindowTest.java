/*
 * Checks the floating indicator and the window it opens. The indicator, the window and the picker
 * layout are static fields of `DownloadManager`, so they outlive an activity and are compared
 * across recreation. Clicking the indicator shows the window and hides the picker, and the tabs
 * swap the single child of `linlayDetails`. The touch helpers build timed events to drive a
 * long-press drag and a double tap. Drawing into a shadow canvas exposes the count text, the
 * progress arc and the colours.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsoluteLayout;

import com.brabelor.dm.circularprogressbar.ProgressWheel;
import com.brabelor.dm.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.time.Duration;

/** The floating indicator and the window that it opens. */
public class WindowTest extends DownloadTestBase {

	@Test
	public void theIndicatorOpensTheWindowWhoseTabsSwitchAndWhichComesBackAfterRecreation() {
		start();
		// Opening the window hides the picker layout, and minimising shows it again.
		DownloadManager.circularProgressBar.performClick();
		assertTrue(DownloadManager.downloadView.isShowing());
		assertTrue(DownloadManager.isDialogVisible);
		assertEquals(View.GONE, DownloadManager.rellayPickerLayout.getVisibility());
		assertSame(manager.vwHome, manager.linlayDetails.getChildAt(0));
		manager.linlaySettingTab.performClick();
		assertSame(manager.vwSettings, manager.linlayDetails.getChildAt(0));
		manager.linlayStatsTab.performClick();
		assertSame(manager.vwStats, manager.linlayDetails.getChildAt(0));
		manager.linlayFolderTab.performClick();
		assertSame(manager.vwFolder, manager.linlayDetails.getChildAt(0));
		manager.vwFolder.findViewById(R.id.xbtn_minimise).performClick();
		assertFalse(DownloadManager.downloadView.isShowing());
		assertFalse(DownloadManager.isDialogVisible);
		assertEquals(View.VISIBLE, DownloadManager.rellayPickerLayout.getVisibility());

		manager.showDialog();
		Bundle saved = new Bundle();
		// The window is left open before the activity is destroyed, and the new activity must show
		// it again anchored to its own indicator view, on the home tab.
		controller.pause().stop().saveInstanceState(saved).destroy();
		controller = Robolectric.buildActivity(ExampleActivity.class).setup(saved);
		assertTrue(DownloadManager.downloadView.isShowing());
		assertSame(controller.get().findViewById(R.id.CircularProgressBarView), DownloadManager.downloadView.anchor);
		assertSame(manager.vwHome, manager.linlayDetails.getChildAt(0));
		manager.dismissDialog();
		assertFalse(DownloadManager.downloadView.isShowing());
		assertFalse(DownloadManager.isDialogVisible);
	}

	@Test
	public void theFolderTabListsCompletedDownloadsOnDiskUntilCleared() throws Exception {
		File kept = new File(app.getFilesDir(), "kept.bin");
		assertTrue(kept.createNewFile());
		database().insertUpdateSongDownloadInfo("kept.bin", url("kept.bin"), "0", "0", "1", "1", kept.getPath());
		// Only rows whose file still exists appear in the folder tab, so the row with the "x" path
		// is left out.
		database().insertUpdateSongDownloadInfo("gone.bin", url("gone.bin"), "0", "0", "1", "1", kept.getPath() + "x");
		start();
		manager.linlayFolderTab.performClick();
		assertEquals(1, manager.DownloadFiles.getAdapter().getCount());
		View row = manager.DownloadFiles.getAdapter().getView(0, null, manager.DownloadFiles);
		assertEquals("kept.bin", ((android.widget.TextView) row).getText().toString());

		manager.txtvwClearAll.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear download log?.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, manager.DownloadFiles.getAdapter().getCount());
		assertEquals(View.GONE, manager.txtvwClearAll.getVisibility());
		// Clearing empties the shown list and hides the button, but the row itself keeps status
		// "1".
		assertEquals("1", database().getStatus(url("kept.bin")));
		assertTrue(database().getAllDownloadsToShowInList().isEmpty());
	}

	/**
	 * `delay` is added to `downTime`, so every event in one gesture shares its down time.
	 */
	private MotionEvent touch(long downTime, long delay, int action, float x, float y) {
		return MotionEvent.obtain(downTime, downTime + delay, action, x, y, 0);
	}

	private Canvas drawn(ProgressWheel wheel) {
		// Drawing into a fresh canvas lets the shadow list the draw calls in order.
		Canvas canvas = new Canvas();
		wheel.draw(canvas);
		return canvas;
	}

	@Test
	public void theIndicatorShowsCountAndProgressMovesAndHides() throws Exception {
		start();
		ProgressWheel wheel = DownloadManager.circularProgressBar;
		serveFile("held.bin", 65536);
		manager.addToDownloadManagerList(url("held.bin"));
		// Autostart is off, so the button starts the held file, which stops at 32768 of 65536
		// bytes.
		manager.getDownload(0).btnPauseReume.performClick();
		waitFor(() -> manager.getDownload(0).getDownloadedSize() == 32768);
		idleFor(Duration.ofSeconds(1));
		ShadowCanvas canvas = shadowOf(drawn(wheel));
		assertEquals("1", canvas.getDrawnTextEvent(0).text);
		// Half the file gives 0.5 × 360 = 180 degrees of sweep on the second arc.
		assertEquals(180f, canvas.getDrawnArc(1).sweepAngle, 0.01f);

		AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) DownloadManager.rellayPickerLayout.getLayoutParams();
		long time = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(touch(time, 0, MotionEvent.ACTION_DOWN, 60, 50));
		// Waiting past the long-press timeout turns the next move into a drag.
		idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		assertTrue(DownloadManager.isLongPressed);
		wheel.dispatchTouchEvent(touch(time, 700, MotionEvent.ACTION_MOVE, 200, 250));
		wheel.dispatchTouchEvent(touch(time, 750, MotionEvent.ACTION_UP, 200, 250));
		// Dropped at (200, 250), the layout ends at (180, 230), which is 20 less on each axis, and
		// the drag does not open the window.
		assertEquals(180, place.x);
		assertEquals(230, place.y);
		assertFalse(DownloadManager.downloadView != null && DownloadManager.downloadView.isShowing());

		time = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(touch(time, 0, MotionEvent.ACTION_DOWN, 200, 250));
		idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		wheel.dispatchTouchEvent(touch(time, 700, MotionEvent.ACTION_MOVE, 30, 250));
		wheel.dispatchTouchEvent(touch(time, 750, MotionEvent.ACTION_UP, 30, 250));
		// Dropped at (30, 250), the layout ends at (40, 30).
		assertEquals(40, place.x);
		assertEquals(30, place.y);

		time = SystemClock.uptimeMillis();
		for (int tap = 0; tap < 4; tap++) {
			// The offsets are 0, 20, 100 and 120 ms, so the downs come 100 ms apart. One tap keeps
			// the indicator visible, and the second tap hides it.
			activity.dispatchTouchEvent(touch(time, tap * 20 + tap / 2 * 60, tap % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 250, 400));
			if (tap == 1) {
				assertEquals(View.VISIBLE, DownloadManager.rellayPickerLayout.getVisibility());
			}
		}
		assertEquals(View.GONE, DownloadManager.rellayPickerLayout.getVisibility());

		// The position is written straight into the same layout params that the drags moved.
		activity.setPositionOnScreen(100, 120);
		assertEquals(100, place.x);
		assertEquals(120, place.y);
		manager.setIndicatorBackgroundColor(Color.BLUE);
		manager.setIndicatorDefaultColor("#FF0000");
		manager.setIndicatorProgressColor(Color.GREEN);
		canvas = shadowOf(drawn(wheel));
		// The background colour paints the circle, the progress colour paints the first arc, and
		// "#FF0000" is parsed to the colour of the second arc.
		assertEquals(Color.BLUE, canvas.getDrawnCircle(0).paint.getColor());
		assertEquals(Color.GREEN, canvas.getDrawnArc(0).paint.getColor());
		assertEquals(Color.RED, canvas.getDrawnArc(1).paint.getColor());
	}
}
