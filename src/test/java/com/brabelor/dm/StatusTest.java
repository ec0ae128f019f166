/*
 * Checks how rows saved in the database come back as list entries on start, and how `getStatus`
 * and `getDownloadStatus` map a URL's row, its file and the list to a status. Rows are written
 * directly with `insertUpdateSongDownloadInfo`, whose third and fourth values act as downloaded
 * and total sizes, and whose fifth value is the status. Rows with status "1" whose file is missing
 * are dropped on start. Rows added after start are still there for the status checks.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;

import com.brabelor.dm.DownloadManager.Status;
import com.brabelor.dm.Downloader.DownloadStatus;

import org.junit.Test;

import java.io.File;

public class StatusTest extends DownloadTestBase {

	@Test
	public void unfinishedDownloadsComeBackAsRowsAndGoneFilesAreDropped() {
		String path = downloaded("part.bin").getPath();
		// 512 of 1024 bytes with status "0" is an unfinished download, which start restores as a
		// list entry.
		database().insertUpdateSongDownloadInfo("part.bin", url("part.bin"), "512", "1024", "0", "1", path);
		// Status "1" with a path that does not exist: start deletes this row, so its status then
		// reads as "".
		database().insertUpdateSongDownloadInfo("gone.bin", url("gone.bin"), "9", "9", "1", "1", path + ".gone");
		start();
		assertEquals(1, manager.getDownloadList().size());
		assertEquals(url("part.bin"), manager.getDownload(0).getUrl());
		assertEquals(1, manager.linlayScrollView.getChildCount());
		assertEquals("", database().getStatus(url("gone.bin")));

		// Calling the restore again does not add a second entry for the same URL.
		manager.showUncompleteDownloadStatus();
		assertEquals(1, manager.getDownloadList().size());
		database().insertUpdateSongDownloadInfo("saved.bin", url("saved.bin"), "512", "1024", "0", "1", path);
		manager.createDownloadingView(url("saved.bin"));
		Downloader saved = manager.getDownload(1);
		assertEquals("saved.bin", saved.txtTitle.getText().toString());
		// The view built for a saved row shows 512 / 1024 = 50% both as text and as the bar's
		// progress.
		assertEquals("50%", saved.txtPercentage.getText().toString());
		assertEquals(50, saved.mProgressBar.getProgress());
	}

	@Test
	public void theStatusOfAUrlFollowsItsRowAndTheList() throws Exception {
		File done = new File(app.getFilesDir(), "done.bin");
		assertTrue(done.createNewFile());
		database().insertUpdateSongDownloadInfo("done.bin", url("done.bin"), "0", "0", "1", "1", done.getPath());
		database().insertUpdateSongDownloadInfo("part.bin", url("part.bin"), "0", "0", "0", "1", done.getPath() + ".part");
		start();
		manager.addToDownloadManagerList(url("queued.bin"));
		database().insertUpdateSongDownloadInfo("gone.bin", url("gone.bin"), "0", "0", "1", "1", done.getPath() + ".gone");

		// Status "1" with the file present is COMPLETE, and the stored path comes back as the file
		// path.
		assertEquals(Status.COMPLETE, manager.getStatus(url("done.bin")));
		assertEquals(done.getPath(), manager.getFilePath(url("done.bin")));
		// Status "0" is IN_PROGRESS even though its file does not exist.
		assertEquals(Status.IN_PROGRESS, manager.getStatus(url("part.bin")));
		assertEquals(Status.IN_QUEUE, manager.getStatus(url("queued.bin")));
		// Status "1" with its file gone is INCOMPLETE, the same as a URL with no row at all.
		assertEquals(Status.INCOMPLETE, manager.getStatus(url("gone.bin")));
		assertEquals(Status.INCOMPLETE, manager.getStatus(url("unknown.bin")));
		// A queued entry that was never started reports PAUSED, and a URL outside the list reports
		// null.
		assertEquals(DownloadStatus.PAUSED, manager.getDownloadStatus(url("queued.bin")));
		assertNull(manager.getDownloadStatus(url("unknown.bin")));
	}
}
