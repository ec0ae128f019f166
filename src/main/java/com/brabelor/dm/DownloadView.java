package com.brabelor.dm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The download window: the tab window shown as a popup that drops down from the indicator, on
 * the given tab. DownloadManager.isDialogVisible follows whether it shows.
 */
public class DownloadView extends PopupWindow {

	public View anchor;
	public int selectedIndex;

	public DownloadView(View anchor, View content, int selectedIndex) {
		super(content, DMConstants.iModifiedDeviceWidth, DMConstants.iModifiedDeviceHeight);
		this.anchor = anchor;
		this.selectedIndex = selectedIndex;
		// Every window shows the same content view, so it first leaves the window that held it.
		if (content.getParent() != null) {
			((ViewGroup) content.getParent()).removeView(content);
		}
	}

	public void showLikePopDownMenu() {
		DownloadManager.sInstance.setMenuDetails(selectedIndex);
		showAsDropDown(anchor);
		DownloadManager.isDialogVisible = true;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		DownloadManager.isDialogVisible = false;
	}
}
