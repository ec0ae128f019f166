/*
 * Checks where the library places the app's layout and its indicator, and that the manager starts
 * from the stored settings.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;

import android.view.View;

import com.brabelor.dm.example.R;

import org.junit.Test;

public class HostScreenTest extends DownloadTestBase {

	@Test
	public void layoutSitsUnderTheIndicatorAndTheManagerHasTheStoredSettings() {
		database().updateAutoStartStatus("true");
		start();
		View url = activity.findViewById(R.id.url);
		View parent = activity.findViewById(com.brabelor.dm.R.id.MainLayoutParentView);
		// The app's URL field sits two levels below the library's parent view, so the app's layout
		// was placed inside it.
		assertSame(parent, url.getParent().getParent());
		View indicator = activity.findViewById(com.brabelor.dm.R.id.CircularProgressBarView);
		assertSame(DownloadManager.circularProgressBar, indicator);
		assertSame(activity.findViewById(com.brabelor.dm.R.id.DragableParentView), indicator.getParent().getParent());
		assertTrue(indicator.isShown());
		assertSame(manager, DownloadManager.getInstance(activity));
		assertTrue(DownloadManager.bAutoStart);
		assertTrue(manager.chkAutostart.isChecked());
		// Cellular was never stored, and an unset setting reads as "false".
		assertFalse(manager.chkCellular.isChecked());
	}
}
