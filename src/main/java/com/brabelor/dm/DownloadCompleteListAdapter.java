/*
 * Lists completed downloads, one row each, with the row's text set to the download's stored file
 * name instead of the item's toString().
 */
package com.brabelor.dm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The folder tab's list: a row per completed download, showing its file name.
 */
public class DownloadCompleteListAdapter extends ArrayAdapter<DownloadInfo> {

	public DownloadCompleteListAdapter(Context context, ArrayList<DownloadInfo> downloads) {
		super(context, android.R.layout.simple_list_item_1, downloads);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the simple_list_item_1 row, which is a lone
		// TextView, so the cast holds.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getFileName());
		return row;
	}
}
