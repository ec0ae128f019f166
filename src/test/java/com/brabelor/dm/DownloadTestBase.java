package com.brabelor.dm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.brabelor.dm.example.ExampleActivity;
import com.brabelor.dm.helper.DMDatabaseHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric against a local HTTP server that answers Range requests.
 * A file whose name starts with "held" is sent half, then held until the gate opens; one that
 * starts with "whole" is sent whole, with 200, whatever the Range; one that starts with "unsized"
 * is sent with no length.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final List<String> ranges = new CopyOnWriteArrayList<>();
	public final CountDownLatch gate = new CountDownLatch(1);
	public final Application app = RuntimeEnvironment.getApplication();
	public final ExecutorService tasks = Executors.newSingleThreadExecutor();
	public HttpServer server;
	public ActivityController<ExampleActivity> controller;
	public ExampleActivity activity;
	public DownloadManager manager;
	private DMDatabaseHelper database;

	@Before
	public void startServer() throws Exception {
		// The library keeps its state in static fields: each test is a new start of the app.
		DownloadManager.sInstance = null;
		DownloadManager.networkType = -1;
		DownloadManager.netWorkAvailable = false;
		DownloadManager.isDialogVisible = false;
		DownloadManager.downloadView = null;
		DownloadManager.DEFAULT_NUM_CONN_PER_DOWNLOAD = 20;
		DownloadManager.maxSpeed = 0;
		DownloadManager.stat = 0;
		Downloader.isRunning = false;
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The clock moves only where a test moves it: a frame comes a millisecond after a view
		// changed, and only when a test runs the main thread.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopServer() throws Exception {
		if (DownloadManager.mDownloadList != null) {
			for (Downloader downloader : new ArrayList<>(DownloadManager.mDownloadList)) {
				downloader.cancel();
			}
		}
		gate.countDown();
		tasks.shutdown();
		assertTrue(tasks.awaitTermination(20, TimeUnit.SECONDS));
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(path + " " + range);
		byte[] body = files.get(path);
		OutputStream out = exchange.getResponseBody();
		if (body == null) {
			exchange.sendResponseHeaders(404, 9);
			out.write("not found".getBytes());
		} else {
			boolean whole = range == null || path.startsWith("/whole");
			int from = whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			exchange.sendResponseHeaders(whole ? 200 : 206, path.startsWith("/unsized") ? 0 : body.length - from);
			int half = path.startsWith("/held") && from == 0 ? body.length / 2 : body.length;
			out.write(body, from, half - from);
			out.flush();
			if (half < body.length) {
				try {
					gate.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				out.write(body, half, body.length - half);
			}
		}
		exchange.close();
	}

	public void start() {
		controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		activity = controller.get();
		manager = activity.downloadManager;
	}

	/** Starts with auto-start on, then tells the app of the Wi-Fi network as the system would. */
	public void startWithAutoStartOnWifi() throws Exception {
		database().updateAutoStartStatus("true");
		start();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> DownloadManager.networkType == ConnectivityManager.TYPE_WIFI);
	}

	/** Type -1 takes the network away; ConnectivityManager types otherwise. */
	public void setNetwork(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	public byte[] serveFile(String name, int size) {
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++) {
			body[i] = (byte) (i * 31 + i / 256);
		}
		files.put("/" + name, body);
		return body;
	}

	/** Where a download lands by default. */
	public File downloaded(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/" + name);
	}

	public DMDatabaseHelper database() {
		if (database == null) {
			database = new DMDatabaseHelper(app);
		}
		return database;
	}

	/** Lets the main thread run until the condition holds. */
	public void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Spins, without running the main thread, until another thread makes the condition hold or 10 s pass. */
	public void spinUntil(BooleanSupplier condition) {
		long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
		while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
			Thread.onSpinWait();
		}
	}

	/**
	 * Runs what the main thread has due. A view that changed holds the other messages back
	 * until the next frame draws it: the clock moves to that frame, and only then.
	 */
	public void idle() {
		for (int i = 0; i < 50; i++) {
			mainLooper().idle();
			Message head = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
			if (head == null || head.getTarget() != null) {
				return;
			}
			mainLooper().idleFor(Duration.ofMillis(1));
		}
	}

	/** Waits for the transfers started so far to end, then runs what they left the main thread. */
	public void awaitTransfers() throws Exception {
		tasks.submit(() -> { }).get();
		idle();
	}

	/** Moves the clock on, running what falls due. */
	public void idleFor(Duration duration) {
		mainLooper().idleFor(duration);
		idle();
	}

	public ShadowLooper mainLooper() {
		return Shadows.shadowOf(Looper.getMainLooper());
	}
}
