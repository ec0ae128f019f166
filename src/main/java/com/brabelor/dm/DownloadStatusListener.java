package com.brabelor.dm;

import com.brabelor.dm.Downloader.DownloadStatus;

/**
 * What a {@link Downloader} reports while it runs; {@link DownloadManager} listens to every
 * download it creates.
 */
public interface DownloadStatusListener {

	public void onDownloadingStatusChanged(DownloadStatus status, Downloader downloader);

	public void onDownloadingStarted(Downloader downloader);

	public void onDownloadingFileSizeChanged(Downloader downloader);

	public void onDownloadProgressChanged(int progress, String url);

	public void onDownloadSpeedChanged();
}
