/*
 * Checks how a URL is accepted or refused, from the activity's download button down to the
 * manager's list. The `addToDownloadManager` and `addToDownloadManagerList` calls return a status
 * object that carries the refusal text. `addToDownloadList` reports through a toast instead, and
 * it throws on a URL it cannot parse. Between steps the test changes the manager's limit and the
 * database, so later refusals depend on what earlier steps left in the list.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;

import com.brabelor.dm.DownloadManager.DownloadManagerStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.MalformedURLException;

public class QueueTest extends DownloadTestBase {

	@Test
	public void urlsAreAddedOrRefusedWithTheirReason() throws Exception {
		start();
		activity.urlField.setText(url("a.bin"));
		activity.findViewById(com.brabelor.dm.example.R.id.download).performClick();
		assertEquals("File successfully added to download list.", activity.statusLine.getText().toString());
		assertEquals(1, manager.getDownloadList().size());

		// Only the scheme differs from an accepted URL, and that alone is enough to refuse it.
		DownloadManagerStatus answer = activity.addToDownloadManager("ftp://host/file");
		assertFalse(answer.isAddedToDownload());
		assertEquals("Invalid URL", answer.getErrorMessage());
		assertEquals("File already in download list. please wait", activity.addToDownloadManager(url("a.bin")).getErrorMessage());

		// With one entry already listed, a limit of 1 refuses the next file. The limit is set back
		// to 20 right after so the later additions are not refused.
		manager.setMaxNumDownload(1);
		assertEquals("we can not add more than 1 file for downloading.",
				manager.addToDownloadManagerList(url("b.bin")).getErrorMessage());
		manager.setMaxNumDownload(20);

		File done = new File(app.getFilesDir(), "c.bin");
		assertTrue(done.createNewFile());
		// A row with status "1" whose path exists on disk makes the URL count as already
		// downloaded, even though it is not in the list.
		database().insertUpdateSongDownloadInfo("c.bin", url("c.bin"), "0", "0", "1", "1", done.getPath());
		answer = manager.addToDownloadManagerList(url("c.bin"));
		assertFalse(answer.isAddedToDownload());
		assertEquals("File already downloaded.", answer.getErrorMessage());

		manager.addToDownloadList(url("d.bin"));
		// The toast's number rises on every call, including the refused duplicate that follows,
		// while the list only grows by one.
		assertEquals("File added to download queue. #2", ShadowToast.getTextOfLatestToast());
		manager.addToDownloadList(url("d.bin"));
		assertEquals("File already in download list. #3", ShadowToast.getTextOfLatestToast());
		assertEquals(2, manager.getDownloadList().size());
		// A URL with no path after the host throws instead of producing a toast.
		assertThrows(MalformedURLException.class, () -> manager.addToDownloadList("http://host"));
	}
}
