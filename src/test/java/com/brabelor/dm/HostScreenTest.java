package com.brabelor.dm;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.brabelor.dm.example.ExampleActivity;
import com.brabelor.dm.example.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostScreenTest {
	@Test
	public void layoutSitsUnderTheIndicator() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		View url = activity.findViewById(R.id.url);
		assertNotNull(url);
		ViewGroup parent = activity.findViewById(com.brabelor.dm.R.id.MainLayoutParentView);
		assertSame(parent, url.getParent().getParent());
		assertNotNull(activity.findViewById(com.brabelor.dm.R.id.CircularProgressBarView));
		assertSame(activity.downloadManager, DownloadManager.getInstance(activity));
	}
}
