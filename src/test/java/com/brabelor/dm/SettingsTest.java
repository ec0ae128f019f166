/*
 * Checks that settings survive into a fresh manager and that the streaming-quality preference
 * picks a folder name. Clicking each checkbox writes "true" to the database. Clearing
 * `DownloadManager.sInstance` makes `getInstance` build a new manager, which reads those values
 * back into its static flags and its checkboxes. The second test rewrites the shared preference
 * and reads `getQualityFolder` from the same downloader after each write.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends DownloadTestBase {

	@Test
	public void theSettingsAreStoredAndReadBackByTheNextManager() {
		start();
		manager.chkAutostart.performClick();
		assertEquals("AutoStart enabled", ShadowToast.getTextOfLatestToast());
		manager.chkCellular.performClick();
		manager.chkBackgroundDownload.performClick();
		assertEquals("true", database().getAutoStartStatus());
		assertEquals("true", database().getDownloadCellularStatus());
		assertEquals("true", database().getBackgroundDownloadStatus());

		// The setters store values that differ from the clicked state, so the new manager must
		// show the stored values rather than the old UI.
		manager.setDownloadAutoStart(false);
		manager.setDownloadBackgroud(false);
		manager.setDownloadCellular(true);
		// Without this reset, `getInstance` would hand back the same manager and nothing would be
		// read back.
		DownloadManager.sInstance = null;
		DownloadManager next = DownloadManager.getInstance(activity);
		assertNotSame(manager, next);
		assertFalse(DownloadManager.bAutoStart);
		assertTrue(DownloadManager.bDownloadCellular);
		assertFalse(next.bBackgroudDownload);
		assertFalse(next.chkAutostart.isChecked());
		assertTrue(next.chkCellular.isChecked());
		assertFalse(next.chkBackgroundDownload.isChecked());
	}

	@Test
	public void theStreamingQualityPreferenceNamesAFolder() {
		start();
		manager.addToDownloadManagerList(url("a.bin"));
		Downloader downloader = manager.getDownload(0);
		// Before any quality preference is stored, the folder name is empty.
		assertEquals("", downloader.getQualityFolder());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		String[][] folders = { { DownloadActivity.STREAMING_LOW, "2G" }, { DownloadActivity.STREAMING_MEDIUM, "3G" },
				{ DownloadActivity.STREAMING_HIGH, "HIGH" }, { "4G", "" } };
		for (String[] folder : folders) {
			preferences.edit().putString(DownloadActivity.STREAMING_QUALITY, folder[0]).commit();
			assertEquals(folder[1], downloader.getQualityFolder());
		}
	}
}
