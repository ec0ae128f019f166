package com.brabelor.dm;

/**
 * One row of the download table (see DMDatabaseHelper), values as stored.
 */
public class DownloadInfo {
	public String Url;
	public String FileName;
	public String SDcardPath;
	public String Status;
	public String DownloadedSize;
	public String TotalSize;

	public String getFileName() {
		return FileName;
	}

	public String getStatus() {
		return Status;
	}

	public String getDownloadedSize() {
		return DownloadedSize;
	}

	public String getTotalSize() {
		return TotalSize;
	}
}
