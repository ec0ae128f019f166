package com.brabelor.dm.example;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brabelor.dm.DownloadActivity;
import com.brabelor.dm.DownloadManager.DownloadManagerStatus;
import com.brabelor.dm.DownloadManager.Status;
import com.brabelor.dm.Downloader.DownloadStatus;

/**
 * An app's screen using the library: a URL field, a button that queues the URL and shows the
 * answer, and a line that shows what the callbacks report.
 */
public class ExampleActivity extends DownloadActivity {

	public EditText urlField;
	public TextView statusLine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example_activity);
		urlField = (EditText) findViewById(R.id.url);
		statusLine = (TextView) findViewById(R.id.status);
		findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadManagerStatus answer = addToDownloadManager(urlField.getText().toString());
				statusLine.setText(answer.getErrorMessage());
			}
		});
	}

	@Override
	public void onItemDownloadProgressChanged(String url, int progress) {
		statusLine.setText(url + ": " + progress + "%");
	}

	@Override
	public void onDownloadStatusChanged(DownloadStatus status, String url, String filePath) {
		statusLine.setText(url + ": " + status);
	}

	@Override
	public void onDownloadStatusChanged(Status status, String url, String filePath) {
		// Only COMPLETE arrives here; every other status comes as null.
		if (status != null) {
			statusLine.setText(url + ": " + status + " in " + filePath);
		}
	}
}
