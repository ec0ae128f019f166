/*
 * Keeps downloads and settings in a SQLite database, with every value stored as text. Callers
 * write a download's row with insertUpdateSongDownloadInfo, change one column with
 * updateDownloadingStatus and remove the row with DeleteDownloadEntry. Every list query goes
 * through getDownloads, which rebuilds DownloadInfo objects ordered by rowid. Settings are
 * name/value rows that read as "false" until stored.
 */
package com.brabelor.dm.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brabelor.dm.DownloadInfo;
import com.brabelor.dm.Downloader;

import java.util.ArrayList;

/**
 * The downloads, a row per URL with the columns that Downloader names (values as text), and the
 * three settings. Status is "0" while a download is unfinished and "1" once it is complete.
 */
public class DMDatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "DownloadManager.db";
	public static final String TABLE_DOWNLOADS = "Downloads";
	public static final String TABLE_SETTINGS = "Settings";
	public static final String AUTO_START = "AutoStart";
	public static final String DOWNLOAD_CELLULAR = "DownloadCellular";
	public static final String BACKGROUND_DOWNLOAD = "BackgroundDownload";

	public DMDatabaseHelper(Context context) {
		// This is schema version 1, and onUpgrade does nothing, so a changed schema in onCreate
		// would not reach databases already created at this version.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The URL is the primary key, so the table holds at most one row per URL.
		db.execSQL("CREATE TABLE " + TABLE_DOWNLOADS + " (" + Downloader.tblUrl + " TEXT PRIMARY KEY, "
				+ Downloader.tblFileName + " TEXT, " + Downloader.tblSDCardPath + " TEXT, " + Downloader.tblStatus
				+ " TEXT, " + Downloader.tblDownloadedSize + " TEXT, " + Downloader.tblTotalSize + " TEXT, "
				+ Downloader.tblDateTime + " TEXT, " + Downloader.tblShowInDownloadList + " TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (Name TEXT PRIMARY KEY, Value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void createDatabase() {
		// Opening a writable database runs onCreate the first time, so callers can have the tables
		// made before any read.
		getWritableDatabase();
	}

	public void insertUpdateSongDownloadInfo(String fileName, String url, String downloadedSize, String totalSize,
			String status, String showInDownloadList, String sdCardPath) {
		ContentValues values = new ContentValues();
		values.put(Downloader.tblUrl, url);
		values.put(Downloader.tblFileName, fileName);
		values.put(Downloader.tblSDCardPath, sdCardPath);
		values.put(Downloader.tblStatus, status);
		values.put(Downloader.tblDownloadedSize, downloadedSize);
		values.put(Downloader.tblTotalSize, totalSize);
		values.put(Downloader.tblShowInDownloadList, showInDownloadList);
		// CONFLICT_REPLACE swaps an existing URL's row for this one. Columns not put here, such as
		// the date-time column, end up null rather than kept.
		getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateDownloadingStatus(String column, String value, String url) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Sets one named column in the URL's row. A URL with no row changes nothing, and the count
		// of changed rows is dropped.
		getWritableDatabase().update(TABLE_DOWNLOADS, values, Downloader.tblUrl + " = ?", new String[] { url });
	}

	public void DeleteDownloadEntry(String url) {
		getWritableDatabase().delete(TABLE_DOWNLOADS, Downloader.tblUrl + " = ?", new String[] { url });
	}

	/** The column's value in the URL's row, or "" where there is no row. */
	private String getValue(String column, String url) {
		Cursor cursor = getReadableDatabase().query(TABLE_DOWNLOADS, new String[] { column },
				Downloader.tblUrl + " = ?", new String[] { url }, null, null, null);
		try {
			// A null value also reads as "", so callers can't tell an empty column from a missing
			// row.
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	public String getStatus(String url) {
		return getValue(Downloader.tblStatus, url);
	}

	public String getSdCardPath(String url) {
		return getValue(Downloader.tblSDCardPath, url);
	}

	/** The URL's row, or null where there is none. */
	public DownloadInfo getDownloadInfo(String url) {
		ArrayList<DownloadInfo> list = getDownloads(Downloader.tblUrl + " = ?", url);
		// The URL is the primary key, so this list has at most one entry.
		return list.isEmpty() ? null : list.get(0);
	}

	public ArrayList<String> getAllDownloadingList() {
		ArrayList<String> urls = new ArrayList<String>();
		for (DownloadInfo downloadInfo : getDownloads(null)) {
			// Collects every row's URL, whatever its status, in rowid order.
			urls.add(downloadInfo.Url);
		}
		return urls;
	}

	public String[] getAllUncompleteDownloadingList() {
		// Unfinished downloads are the rows with status "0". The array is sized to match and is
		// empty when there are none.
		ArrayList<DownloadInfo> list = getDownloads(Downloader.tblStatus + " = ?", "0");
		String[] urls = new String[list.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = list.get(i).Url;
		}
		return urls;
	}

	public ArrayList<DownloadInfo> getAllDownloadCompletedList() {
		return getDownloads(Downloader.tblStatus + " = ?", "1");
	}

	public ArrayList<DownloadInfo> getAllDownloadsToShowInList() {
		// Selects complete rows whose show-in-list flag is also the string "1".
		return getDownloads(Downloader.tblStatus + " = ? AND " + Downloader.tblShowInDownloadList + " = ?", "1", "1");
	}

	private ArrayList<DownloadInfo> getDownloads(String selection, String... selectionArgs) {
		ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = getReadableDatabase().query(TABLE_DOWNLOADS, null, selection, selectionArgs, null, null,
				"rowid");
		try {
			while (cursor.moveToNext()) {
				DownloadInfo downloadInfo = new DownloadInfo();
				downloadInfo.Url = cursor.getString(cursor.getColumnIndexOrThrow(Downloader.tblUrl));
				downloadInfo.FileName = cursor.getString(cursor.getColumnIndexOrThrow(Downloader.tblFileName));
				downloadInfo.SDcardPath = cursor.getString(cursor.getColumnIndexOrThrow(Downloader.tblSDCardPath));
				downloadInfo.Status = cursor.getString(cursor.getColumnIndexOrThrow(Downloader.tblStatus));
				downloadInfo.DownloadedSize = cursor.getString(cursor.getColumnIndexOrThrow(Downloader.tblDownloadedSize));
				downloadInfo.TotalSize = cursor.getString(cursor.getColumnIndexOrThrow(Downloader.tblTotalSize));
				list.add(downloadInfo);
			}
		} finally {
			// The cursor is closed in finally, so a failed read still releases it.
			cursor.close();
		}
		return list;
	}

	/** A setting, "true" or "false"; "false" until it is set. */
	private String getSetting(String name) {
		Cursor cursor = getReadableDatabase().query(TABLE_SETTINGS, new String[] { "Value" }, "Name = ?",
				new String[] { name }, null, null, null);
		try {
			// A name with no row reads as "false", so a setting is off until it is stored.
			return cursor.moveToFirst() ? cursor.getString(0) : "false";
		} finally {
			cursor.close();
		}
	}

	private void updateSetting(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("Name", name);
		values.put("Value", value);
		// Replace makes this an upsert: the first write inserts the name, and later writes
		// overwrite its value.
		getWritableDatabase().insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getAutoStartStatus() {
		return getSetting(AUTO_START);
	}

	public void updateAutoStartStatus(String value) {
		updateSetting(AUTO_START, value);
	}

	public String getDownloadCellularStatus() {
		return getSetting(DOWNLOAD_CELLULAR);
	}

	public void UpdateDownloadCellularStatus(String value) {
		updateSetting(DOWNLOAD_CELLULAR, value);
	}

	public String getBackgroundDownloadStatus() {
		return getSetting(BACKGROUND_DOWNLOAD);
	}

	public void UpdateBackgroundDownloadStatus(String value) {
		updateSetting(BACKGROUND_DOWNLOAD, value);
	}
}
