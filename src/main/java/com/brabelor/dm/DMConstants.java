package com.brabelor.dm;

/**
 * Screen sizes in pixels, written by DownloadManager.getScreenDimenstion(): the whole screen, and
 * the part of it that the download window takes.
 */
public class DMConstants {
	public static int iDeviceWidth;
	public static int iDeviceHeight;
	public static int iModifiedDeviceWidth;
	public static int iModifiedDeviceHeight;
}
