/*
 * Runs real transfers against the test server with autostart on and Wi-Fi, and checks the files,
 * database rows and status lines they leave. Several tests replace the async executor with
 * `Runnable::run`, so a task finishes inside `startDownload()`. Queue order, resume from a partial
 * file, a chosen target folder and name, and failed replies are each covered. Zip downloads are
 * unpacked into the download folder.
 */
package com.brabelor.dm;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;

import com.brabelor.dm.Downloader.DownloadStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TransferTest extends DownloadTestBase {

	@Before
	public void startOnWifi() throws Exception {
		startWithAutoStartOnWifi();
	}

	@Test
	public void aDownloadCompletesThenTheNextQueuedOneStartsAndAZipIsUnpacked() throws Exception {
		byte[] body = serveFile("a.bin", 40000);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("inner.txt"));
			out.write("inside".getBytes());
			// This entry's name climbs out of the target folder, and the test later checks that
			// nothing lands in the parent folder.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write("escaped".getBytes());
			// a folder's own entry, then a file in a folder that has none
			out.putNextEntry(new ZipEntry("sub/"));
			out.putNextEntry(new ZipEntry("sub/inner/deep.txt"));
			out.write("deep".getBytes());
		}
		files.put("/b.zip", zip.toByteArray());
		// The task runs on the calling thread, so it ends before startDownload() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertTrue(activity.addToDownloadManager(url("a.bin")).isAddedToDownload());
		assertTrue(activity.addToDownloadManager(url("b.zip")).isAddedToDownload());
		// The zip waits behind a.bin, so it has no status yet.
		assertNull(manager.getDownload(1).getStatus());

		// A finished download leaves the list, which drops from 2 entries to 1 when a.bin
		// completes.
		waitFor(() -> manager.getDownloadList().size() == 1);
		assertEquals(url("a.bin") + ": COMPLETE in " + manager.getFilePath(url("a.bin")), activity.statusLine.getText().toString());
		// The next queued download starts half a second after the last one ended.
		awaitTransfers();
		idleFor(Duration.ofMillis(500));
		waitFor(() -> downloaded("inner.txt").exists());
		assertEquals("inside", new String(Files.readAllBytes(downloaded("inner.txt").toPath())));
		// The "../" entry must not be written next to the download folder.
		assertFalse(new File(downloaded("").getParentFile(), "outside.txt").exists());
		assertEquals("deep", new String(Files.readAllBytes(downloaded("sub/inner/deep.txt").toPath())));
		waitFor(() -> manager.getDownloadList().isEmpty());

		assertArrayEquals(body, Files.readAllBytes(downloaded("a.bin").toPath()));
		DownloadInfo info = database().getDownloadInfo(url("a.bin"));
		assertEquals("1", info.getStatus());
		assertEquals(downloaded("a.bin"), new File(info.SDcardPath));
		assertEquals("40000", info.getDownloadedSize());
		assertEquals("40000", info.getTotalSize());
		try (Cursor cursor = database().getReadableDatabase().rawQuery("SELECT DateTime FROM Downloads WHERE Url = ?",
				new String[] { url("a.bin") })) {
			assertTrue(cursor.moveToFirst());
			// The stored time looks like two-digit day, month word, four-digit year, then
			// hh:mm:ss.
			assertTrue(cursor.getString(0).matches("\\d\\d \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d"));
		}
		// The zip had no bytes on disk, so its last request asked for the whole file, starting at
		// byte 0.
		assertEquals("/b.zip bytes=0-", ranges.get(ranges.size() - 1));
	}

	@Test
	public void aResumeGoesOnFromTheBytesOnDisk() throws Exception {
		// 22 MB, where a byte count times 100 no longer fits an int
		byte[] large = serveFile("large.bin", 22 << 20);
		byte[] whole = serveFile("whole.bin", 3000);
		Files.createDirectories(downloaded("").toPath());
		// The partial file lacks the last 2048 bytes, so the resume must request and append
		// exactly those.
		Files.write(downloaded("large.bin").toPath(), Arrays.copyOf(large, large.length - 2048));
		Files.write(downloaded("whole.bin").toPath(), Arrays.copyOf(whole, 1000));
		List<String> lines = new ArrayList<>();
		// Every status line is recorded, because "100%" is replaced before the test can read it.
		activity.statusLine.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable s) {
				lines.add(s.toString());
			}
		});
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity.addToDownloadManager(url("large.bin"));
		idle();
		assertArrayEquals(large, Files.readAllBytes(downloaded("large.bin").toPath()));
		assertTrue(lines.contains(url("large.bin") + ": 100%"));

		// A server that ignores the Range sends the whole file, which replaces the partial one.
		activity.addToDownloadManager(url("whole.bin"));
		idle();
		// The 1000-byte partial file is overwritten by all 3000 bytes, not appended to.
		assertArrayEquals(whole, Files.readAllBytes(downloaded("whole.bin").toPath()));
	}

	@Test
	public void aChosenFolderAndNameAreUsed() throws Exception {
		byte[] body = serveFile("c.bin", 3000);
		File folder = new File(Environment.getExternalStorageDirectory(), "chosen");
		// The folder is passed with a trailing slash, and the name replaces the URL's file name.
		manager.addToDownloadList(url("c.bin"), folder.getPath() + "/", "named.bin");
		waitFor(() -> "1".equals(database().getStatus(url("c.bin"))));
		assertArrayEquals(body, Files.readAllBytes(new File(folder, "named.bin").toPath()));
		assertEquals(new File(folder, "named.bin"), new File(manager.getFilePath(url("c.bin"))));
	}

	@Test
	public void aNon2xxReplyOrOneWithoutALengthEndsInError() throws Exception {
		activity.addToDownloadManager(url("missing.bin"));
		waitFor(() -> manager.getDownloadStatus(url("missing.bin")) == DownloadStatus.ERROR);
		waitFor(() -> activity.statusLine.getText().toString().equals(url("missing.bin") + ": ERROR"));
		// A failed download keeps its row with status "0".
		assertEquals("0", database().getStatus(url("missing.bin")));

		serveFile("unsized.bin", 3000);
		// The failed entry is cancelled before the next URL is added, so the next URL starts on
		// its own.
		manager.cancelDownload(url("missing.bin"));
		// This file is served with no length, and the download must end in ERROR just as the
		// unserved file did.
		activity.addToDownloadManager(url("unsized.bin"));
		waitFor(() -> manager.getDownloadStatus(url("unsized.bin")) == DownloadStatus.ERROR);
	}
}
