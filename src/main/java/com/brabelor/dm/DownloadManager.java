/*
 * Runs a floating download manager: a draggable circular progress indicator plus a tabbed window
 * (home, settings, stats, folder) over a list of Downloader objects. getInstance builds one shared
 * DownloadManager, which reads saved settings and download records through DMDatabaseHelper,
 * inflates every tab, and rebuilds a Downloader and row view for each unfinished URL. New URLs
 * enter through addToDownloadList or addToDownloadManagerList, which check the stored status and
 * then call createDownloadingView. Downloaders report back through the DownloadStatusListener
 * callbacks, which drop finished or cancelled entries, recompute overall progress and refresh the
 * pause/resume icon. Most state is static, so every caller shares one download list, one URL map
 * and one set of views, and UI changes are posted to `handler`.
 */
package com.brabelor.dm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelor.dm.Downloader.DownloadStatus;
import com.brabelor.dm.circularprogressbar.ProgressWheel;
import com.brabelor.dm.helper.DMDatabaseHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the listener for every Downloader it creates and as the click listener for the tab
 * bar, minimise buttons, pause/resume button and clear-log label.
 */
public class DownloadManager implements DownloadStatusListener,
		View.OnClickListener {

	/**
	 * Replaced on each getInstance call after the first, so toasts, dialogs and system services
	 * use the most recently passed context.
	 */
	public static Context context;
	/**
	 * Holds both settings (auto-start, cellular, background, stored as the strings "true"/"false")
	 * and per-URL records (status, storage path, list visibility).
	 */
	public static DMDatabaseHelper mdatabaseHelper;
	/**
	 * Created on the first getInstance call and reused afterwards; the constructor fills the
	 * static fields that every later call relies on.
	 */
	public static DownloadManager sInstance;

	/**
	 * Passed to each DownloadView as it is built; nothing in this class changes it from 1.
	 */
	public static int iSelectedIndex = 1;
	/**
	 * Overall percentage, 0 to 100, written by updateProgressMainDownloadProgress and drawn by
	 * showProgress.
	 */
	public long currentProgress = 0;

	public static int DownloadCount;
	/**
	 * Caps the number of Downloader objects in mDownloadList for addToDownloadList(String) and
	 * addToDownloadManagerList; setMaxNumDownload changes it for every caller because it is
	 * static.
	 */
	public static int DEFAULT_NUM_CONN_PER_DOWNLOAD = 20;

	public static ProgressWheel circularProgressBar;
	/**
	 * Active and queued downloaders, kept in the same order as the row views in linlayScrollView
	 * so that a list index is also a child index.
	 */
	public static ArrayList<Downloader> mDownloadList;

	/**
	 * Completed downloads shown on the folder tab, reloaded from the database whenever that tab is
	 * rebuilt or the log is cleared.
	 */
	public static ArrayList<DownloadInfo> arrCompletedDownloads;
	/**
	 * Used as a set of URLs, with each key mapped to itself; a key present here makes the add
	 * methods report the file as already in the list.
	 */
	public static HashMap<String, String> mHashMap;

	public static TextView txtDownlodManagerNotification;
	public LinearLayout linlayDetails, linlayScrollView;
	public LinearLayout linlayStatsTab, linlayHomeTab, linlaySettingTab,
			linlayFolderTab;
	public ImageView btnMinimise;
	public static ImageView btnPauseResume;
	public ImageView imgHome, imgSettings, imgStats, imgFolders;
	public View vwHome, vwSettings, vwStats, vwFolder;
	public static boolean isPickershowing = false;

	// Stats view
	public TextView txtCurrentDownloads, txtTotalDownloads, txtSpeed,
			txtMaximumSpeed;
	// FileSize
	public static long TotalSizeToDownoload, CurrentDownloadedSize;

	// Settings View
	public static boolean bAutoStart = false;
	public boolean bBackgroudDownload = false;
	public static boolean bDownloadCellular = false;

	/**
	 * Set to the number of known URLs at start-up, then raised by one for each row view added;
	 * shown on the stats tab.
	 */
	public static int TotalDownloadsNumber;
	public static boolean netWorkAvailable = false;
	/**
	 * Holds a ConnectivityManager network type, or -1 when there is no active network; it starts
	 * at -1 until getNetworkType or changeNetworkType stores a value.
	 */
	public static int networkType = -1;
	public CheckBox chkAutostart, chkCellular, chkBackgroundDownload;

	public static boolean isDownloadAlreadyInProgress = false;

	public static boolean isDialogVisible = false;

	public static RelativeLayout rellayPickerLayout;

	public Button btnClearAllDownloads;

	public static View mainWindowView;
	public LinearLayout linlayClearAll;
	public TextView txtvwClearAll;

	public ListView DownloadFiles;
	/**
	 * URLs whose downloads were unfinished when last loaded; its length is shown on the circular
	 * indicator.
	 */
	public static String[] UnCompletedDownloadItemlist;

	public static DownloadView downloadView;
	/**
	 * Highest speed seen, in bytes per second; it is static and nothing here resets it, so it
	 * spans every download in the process.
	 */
	public static double maxSpeed = 0;
	public final String TAG = "DownloadManager";
	public DownloadCompleteListAdapter arrAdapter;
	public static LayoutInflater inflater;

	public StatusListener statusListener;

	public int ilenghtToDownload = 0, ilenghtDownloaded = 0;

	/**
	 * Raised for every row created through the two three- and five-argument createDownloadingView
	 * forms, and for every COMPLETE callback; read through the two count getters.
	 */
	public int iTotalDownloadCount = 0, iDownloadedCount = 0;

	/**
	 * Pause/resume state of the main button: 0 means downloads are running and the button offers
	 * pause, 1 means they are paused and it offers resume.
	 */
	public static int stat;

	/**
	 * True while a speed refresh is scheduled on SpeedHandler, so onDownloadSpeedChanged arms the
	 * one-second loop only once.
	 */
	public boolean isTriggred = false;

	// Define Handler and Runnable Object
	public Handler SpeedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Posted on SpeedHandler with a one-second delay; each run recomputes the speed and, while
	 * downloads remain, posts itself again.
	 */
	public Runnable sendUpdatesToUI = new Runnable() {
		@Override
		public void run() {
			calculateSpeed();
		}
	};

	/**
	 * Adds up getDownloadSpeed of every downloader, so two downloads at 1024 and 2048 bytes/s show
	 * "3 KB/s". Unlike updateSpeed, maxSpeed here tracks the highest combined total rather than
	 * the fastest single download.
	 */
	public void calculateSpeed() {
		try {
			if (mDownloadList != null) {
				double totalSpeed = 0;
				if (!mDownloadList.isEmpty()) {
					for (int iCount = 0; iCount < mDownloadList
							.size(); iCount++) {
						Downloader downloader = mDownloadList
								.get(iCount);
						totalSpeed = totalSpeed + downloader.getDownloadSpeed();
					}

					// maxSpeed only ever grows, so the maximum label keeps the peak even after
					// speeds fall.
					if (totalSpeed > maxSpeed)
						maxSpeed = totalSpeed;
					txtSpeed.setText(showFileSize((long) totalSpeed) + "/s");
					txtMaximumSpeed.setText(showFileSize((long) maxSpeed)
							+ "/s");

					// Reschedules this refresh for as long as the list has entries; that is what
					// keeps the stats tab updating once a second.
					SpeedHandler.postDelayed(sendUpdatesToUI, 1000);
				} else {
					txtSpeed.setText(showFileSize(0) + "/s");
					txtMaximumSpeed.setText(showFileSize((long) maxSpeed)
							+ "/s");
					// With the list empty the loop is not rescheduled, and clearing the flag lets
					// the next onDownloadSpeedChanged start it again.
					isTriggred = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Offset between the finger and the indicator's top-left corner, captured on ACTION_DOWN so a
	 * drag keeps the same grab point; on ACTION_UP it is briefly reused to hold the layout
	 * position.
	 */
	public static int _xDelta = 0;
	public static int _yDelta = 0;

	public static Animation zoomInAnimation;

	public static Animation zoomOutAnimation;

	/**
	 * Lets the zoom-in and zoom-out animations chain into each other; ACTION_UP sets it false,
	 * which stops the loop at the end of the current cycle.
	 */
	public static boolean Animationenabled = true;

	public static boolean isMoved;

	public static boolean isLongPressed;

	/**
	 * Created with no Looper argument, so it runs on the thread that built this object; every
	 * posted UI update in this class goes through it.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			
			// Message codes 10 and 11 take the same branch: start the first downloader in the
			// list, if there is one.
			switch (msg.what) {
			case 10:
				if (mDownloadList.size() > 0)
					startDownload(mDownloadList.get(0));
				break;
			case 11:
				if (mDownloadList.size() > 0)
					startDownload(mDownloadList.get(0));
				break;
			}
		}
	};

	// constructor
	public DownloadManager(Context mcontext) {
		// The order of steps matters: settings and database records are read first, setupViews
		// must inflate the tab layouts before setMenuDetails and createDownloadingView touch them,
		// and the download list is cleared just before unfinished downloads are rebuilt. Any
		// exception is printed and swallowed, which can leave the singleton half-built.
		try {

			context = mcontext;

			mDownloadList = new ArrayList<Downloader>();
			mHashMap = new HashMap<String, String>();
			arrCompletedDownloads = new ArrayList<DownloadInfo>();

			mdatabaseHelper = new DMDatabaseHelper(context);
			mdatabaseHelper.createDatabase();

			// A stored value other than "true", in any letter case, turns the setting off.
			if (mdatabaseHelper.getAutoStartStatus().equalsIgnoreCase("true"))
				bAutoStart = true;
			else
				bAutoStart = false;
			if (mdatabaseHelper.getDownloadCellularStatus().equalsIgnoreCase(
					"true"))
				bDownloadCellular = true;
			else
				bDownloadCellular = false;
			if (mdatabaseHelper.getBackgroundDownloadStatus()
					.equalsIgnoreCase("true"))
				bBackgroudDownload = true;
			else
				bBackgroudDownload = false;

			arrCompletedDownloads = mdatabaseHelper
					.getAllDownloadCompletedList();
			// Deletes the database entry for each completed download whose file no longer exists
			// at its recorded path, then reloads the list so the folder tab only offers files that
			// are still present.
			for (DownloadInfo downloadInfo : arrCompletedDownloads) {
				File file = new File(downloadInfo.SDcardPath);
				if (!file.exists()) {
					Log.d(TAG, "DownloadManager SDcardPath = " + downloadInfo.SDcardPath);
					mHashMap.remove(downloadInfo.Url);
					mdatabaseHelper.DeleteDownloadEntry(downloadInfo.Url);
				}
			}

			arrCompletedDownloads = mdatabaseHelper
					.getAllDownloadCompletedList();

			// Marks every URL the database lists as downloading, so the add methods treat it as
			// already in the list.
			for (String strUrl : mdatabaseHelper.getAllDownloadingList()) {
				mHashMap.put(strUrl, strUrl);
			}

			// Counts distinct URLs, because the map has one key per URL.
			TotalDownloadsNumber = mHashMap.size();

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			arrAdapter = new DownloadCompleteListAdapter(context,
					arrCompletedDownloads);

			setupViews();
			setMenuDetails(1);

			// get screen dimension
			getScreenDimenstion();

			// clear the contents of download list
			mDownloadList.clear();

			boolean bHasUncompleteDownloads = false;
			// retrieve the incomplete download URL to display download status
			UnCompletedDownloadItemlist = mdatabaseHelper
					.getAllUncompleteDownloadingList();
			// If there are any old [Incomplete] downloads, then invoke the
			// createDownloadingView() method to
			// create Downloader layout to start or resume the old or broken
			// downloads...
			for (String strUrl : UnCompletedDownloadItemlist) {
				// Each unfinished URL is queued and added to the map again. Because networkType
				// has not been refreshed here, it is still -1 unless a network type was stored
				// earlier; in that case each row only shows its refresh view.
				createDownloadingView(strUrl, true, true);
				bHasUncompleteDownloads = true;
			}

			if (bHasUncompleteDownloads)
				updateProgressMainDownloadProgress();

			// The indicator exists only after setMainProgressView has run, which may come after
			// this constructor.
			if (circularProgressBar != null) {
				circularProgressBar.setText("" + UnCompletedDownloadItemlist.length);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateAllList() {
	}

	public static void createZoomIn() {
		// Scales from 1.0 to 1.3 over 1000 ms around a pivot 50 pixels from the view's left and
		// top; when it ends it starts the zoom-out, giving a pulse loop.
		zoomInAnimation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, 50, 50);
		zoomInAnimation.setDuration(1000);
		zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Reads the flag when the animation ends, so a release during the animation stops
				// the loop at the next handoff.
				if (Animationenabled)
					startZoomOutAnimation();
			}
		});
	}

	public static void createZoomOut() {
		// Shrinks from 1.3 to 0.5 over 700 ms about the same pivot, then hands back to the zoom-in
		// while animation stays enabled.
		zoomOutAnimation = new ScaleAnimation(1.3f, 0.5f, 1.3f, 0.5f, 50, 50);
		zoomOutAnimation.setDuration(700);
		zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (Animationenabled)
					startZoomInAnimation();
			}
		});
	}

	public static void startZoomInAnimation() {
		rellayPickerLayout.startAnimation(zoomInAnimation);
	}

	public static void startZoomOutAnimation() {
		rellayPickerLayout.startAnimation(zoomOutAnimation);
	}

	// create instance od download manager
	public static DownloadManager getInstance(Context context) {
		try {
			// Later calls keep the existing instance, switch the shared context and refresh the
			// indicator's count. If setMainProgressView has not run yet, the resulting
			// NullPointerException is caught and only printed.
			if (sInstance == null) {
				sInstance = new DownloadManager(context);
			} else {
				DownloadManager.context = context;
				circularProgressBar.setText(""
						+ UnCompletedDownloadItemlist.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sInstance;
	}

	public static void setMainProgressView(View view) {
		// Must run before showDownloadWindow, showProgress or any drag, because it sets
		// circularProgressBar and rellayPickerLayout. It also builds both zoom animations, which
		// the touch listener cancels on ACTION_UP.
		circularProgressBar = (ProgressWheel) view
				.findViewById(R.id.CircularProgressBarView);
		
		rellayPickerLayout = (RelativeLayout) view
				.findViewById(R.id.xrellayDMLayout);

		// Background circle color
		circularProgressBar.setCircleColor(Color.DKGRAY);

		// progress color
		circularProgressBar.setBarColor("#4CB848");

		// progress background color
		circularProgressBar.setRimColor("#C9C9C9");

		circularProgressBar.setCircleRadius(3);
		// Set Click lister on circular progress bar

		circularProgressBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDownloadWindow(circularProgressBar);
			}
		});

		// Records the picker's starting visibility so handleProgressBarView toggles from the right
		// state.
		if (rellayPickerLayout.getVisibility() == View.VISIBLE) {
			isPickershowing = true;
		} else {
			isPickershowing = false;
		}

		circularProgressBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Raw coordinates are screen-relative, so they stay stable while the view itself
				// moves under the finger.
				final int iMotionEventX = (int) event.getRawX();
				final int iMotionEventY = (int) event.getRawY();
				AbsoluteLayout.LayoutParams layoutParamsCircularProgress;
				switch (event.getAction()) {

				case MotionEvent.ACTION_MOVE:
					// A drag only moves the indicator after a long press; an ordinary move falls
					// through to return false so a normal tap can still reach the click listener.
					if (isLongPressed) {
						layoutParamsCircularProgress = (AbsoluteLayout.LayoutParams) rellayPickerLayout
								.getLayoutParams();

						// New position equals finger position minus the grab offset: with an
						// offset of 50 and the finger now at 400, x becomes 350.
						layoutParamsCircularProgress.x = iMotionEventX
								- _xDelta;
						layoutParamsCircularProgress.y = iMotionEventY
								- _yDelta;
						

						rellayPickerLayout
								.setLayoutParams(layoutParamsCircularProgress);
						// updating boolean value
						isMoved = true;
						Animationenabled = true;
						return true;
					}
					break;

				case MotionEvent.ACTION_DOWN:
					// Stores where inside the view the finger landed: a finger at 300 on a view at
					// x 250 gives an offset of 50. It also resets the move and long-press flags
					// for the new gesture.
					layoutParamsCircularProgress = (AbsoluteLayout.LayoutParams) rellayPickerLayout
							.getLayoutParams();
					_xDelta = iMotionEventX
							- layoutParamsCircularProgress.x;
					_yDelta = iMotionEventY
							- layoutParamsCircularProgress.y;
					// make them false
					isMoved = false;
					isLongPressed = false;

					Animationenabled = true;
					break;

				case MotionEvent.ACTION_UP:
					// Stops the pulse and clears any running animation before snapping the
					// position.
					Animationenabled = false;
					rellayPickerLayout.clearAnimation();
					zoomOutAnimation.cancel();
					zoomInAnimation.cancel();
					// logic to set the circle on proper position
					AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) rellayPickerLayout
							.getLayoutParams();
					_xDelta = layoutParams.x;
					_yDelta = layoutParams.y;
					// A release within 50 pixels of the left edge or within 75 of the right edge
					// sends the indicator back to (40, 30); on a 720-pixel-wide screen any x above
					// 645 snaps. The vertical test below uses 50 and 100 pixels against the screen
					// height.
					if (_xDelta < 50
							|| _xDelta > (DMConstants.iDeviceWidth - 75)) {

						layoutParams.x = 40;
						layoutParams.y = 30;
						rellayPickerLayout.setLayoutParams(layoutParams);
						
					} else if (_yDelta < 50
							|| _yDelta > (DMConstants.iDeviceHeight - 100)) {

						layoutParams.x = 40;
						layoutParams.y = 30;
						rellayPickerLayout.setLayoutParams(layoutParams);
						
					}
					// Returning true after a drag consumes the release, so the click listener does
					// not open the window when the user only moved the indicator.
					return isMoved;
				}
				return false;
			}
		});

		circularProgressBar.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Enables dragging for the rest of this gesture and starts the pulse; returning
				// true stops the normal click from firing as well.
				isLongPressed = true;
				startZoomInAnimation();
				return true;
			}
		});
		createZoomIn();
		createZoomOut();
	}

	public static void showDownloadWindow(View anchor) {

		// Builds a fresh DownloadView on each open, anchored to the given view and showing the
		// shared main window, then hides the floating indicator while the window is up.
		if (downloadView != null) {
			downloadView = null;
		}

		downloadView = new DownloadView(anchor, mainWindowView, iSelectedIndex);

		downloadView.showLikePopDownMenu();

		rellayPickerLayout.setVisibility(View.GONE);
	}

	// getNetworkType method is used to check network type available over device
	// that is wifi or cellular network
	public static int getNetworkType() {
		// Stores the active network's type, or -1 when there is no active network. If the
		// connectivity service is missing, the previous value is returned unchanged.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetwork != null) {
				networkType = activeNetwork.getType();
			} else
				networkType = -1;

		}
		return networkType;
	}

	public static void changeNetworkType(int type) {
		try {
			// Resumes only when auto-start is on and netWorkAvailable, which is set outside this
			// class, is true; on a non-Wi-Fi network the cellular setting must also be on.
			networkType = type;
			if (bAutoStart) {
				if (netWorkAvailable) {
					if (networkType == ConnectivityManager.TYPE_WIFI) {
						resumeAllDownload();
						DownloadManager.txtDownlodManagerNotification
								.setVisibility(View.GONE);
					} else if (bDownloadCellular) {
						resumeAllDownload();
					}
				}
			}
			// The notification text depends only on whether the passed type is -1, whatever the
			// settings are.
			if (type == -1) {
				DownloadManager.txtDownlodManagerNotification
						.setVisibility(View.VISIBLE);
				DownloadManager.txtDownlodManagerNotification
						.setText("Internet connection not available...");
			} else
				DownloadManager.txtDownlodManagerNotification
						.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void resumeAllDownload() {
		// Re-reads the network type, then resumes just the first downloader in the list; the
		// others are not touched here.
		networkType = getNetworkType();
		if (mDownloadList != null && !mDownloadList.isEmpty()) {
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				mDownloadList.get(0).resume("resume");
				stat = 0;
				btnPauseResume.setImageResource(R.drawable.pause_icon);
				btnPauseResume.setVisibility(View.VISIBLE);
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				// On mobile data the cellular setting is read from the database, not from
				// bDownloadCellular. The button switches to the pause icon even when the setting
				// blocks the resume.
				if (mdatabaseHelper.getDownloadCellularStatus().equalsIgnoreCase(
						"true")) {
					mDownloadList.get(0).resume("resume");
					stat = 0;
				}
				btnPauseResume.setImageResource(R.drawable.pause_icon);
				btnPauseResume.setVisibility(View.VISIBLE);
			} else if (networkType == -1) {

				// With no network the user gets a toast and stat is left as it was; network types
				// other than Wi-Fi and mobile do nothing at all.
				Toast toast = Toast.makeText(context,
						"Unable to resume download, Internet connection not available.",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

	}

	public static void showMainView() {
		// Reverse of showDownloadWindow: closes the window if it exists and shows the floating
		// indicator again.
		if (downloadView != null)
			downloadView.dismiss();

		rellayPickerLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Callback for outside code: per-item progress with a URL, plus status changes carrying the
	 * URL and the downloaded file path.
	 */
	public interface StatusListener {
		public void onItemDownloadProgressChanged(String url, int progress);

		public void onStatusChanged(DownloadStatus status, String strUrl,
				String filePath);
	}

	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	// show progress information in the progress view
	public synchronized void showProgress() {

		// Posted to the handler so it can be called from download threads; the count shows how
		// many downloaders are in the list at the moment the runnable runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				circularProgressBar.setText("" + (mDownloadList.size()));
				rellayPickerLayout.setVisibility(View.VISIBLE);

				// A negative value leaves the indicator's progress unchanged.
				if (currentProgress >= 0)
					circularProgressBar.setProgress((int) currentProgress);
			}
		});
	}

	// average the speed of all downloads and track the maximum speed
	private void updateSpeed() {
		// Averages the per-download speeds: 100 and 300 bytes/s give 200. maxSpeed is raised by
		// the fastest single download, unlike calculateSpeed, which tracks the combined total.
		double totalSpeed = 0;
		for (Downloader downloader : mDownloadList) {
			totalSpeed = totalSpeed + downloader.getDownloadSpeed();
			if (downloader.getDownloadSpeed() > maxSpeed)
				maxSpeed = downloader.getDownloadSpeed();
		}
		// The emptiness check guards the division; a zero total also shows "0 KB" without touching
		// the maximum label.
		if (totalSpeed != 0 && !mDownloadList.isEmpty()) {
			showAverageSpeed(totalSpeed / mDownloadList.size());
			showMaximumSpeed();
		} else
			showAverageSpeed(0);
	}

	// display average speed to review
	public void showAverageSpeed(double download_speed) {

		txtSpeed.setText("" + showFileSize((long) download_speed));

	}

	// This method displays maximum speed to review.
	public void showMaximumSpeed() {
		// Shown without the "/s" suffix that calculateSpeed adds.
		txtMaximumSpeed.setText(showFileSize((long) maxSpeed));
	}

	public static String showFileSize(long fileSizeinByte) {
		DecimalFormat decimal;
		// Zero and negative sizes both read "0 KB". Otherwise the base-1024 exponent picks the
		// unit, and at most one decimal place is kept.
		if (fileSizeinByte <= 0)
			return "0 KB";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// Number of whole 1024 steps: 1536 gives log10(1536)/log10(1024) ≈ 1.06, which truncates
		// to 1, so the result is KB.
		final int digitGroups = (int) (Math.log10(fileSizeinByte) / Math
				.log10(1024));

		decimal = new DecimalFormat("#,##0.#");

		// Divides by 1024 to that power: 1536 / 1024 = 1.5 gives "1.5 KB", and 5,000,000 /
		// 1,048,576 ≈ 4.77 gives "4.8 MB".
		return decimal.format(fileSizeinByte / Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];

	}

	public static String showFileSizeExt(long fileSizeinByte) {
		DecimalFormat decimal;
		// Same scaling as showFileSize but without the unit: 1536 gives "1.5" and anything at or
		// below zero gives "0".
		if (fileSizeinByte <= 0)
			return "0";
		final int digitGroups = (int) (Math.log10(fileSizeinByte) / Math
				.log10(1024));

		decimal = new DecimalFormat("#,##0.#");

		return decimal.format(fileSizeinByte / Math.pow(1024, digitGroups));

	}

	// Add Downloading file URL to Queue and create view for downloads...
	public void addToDownloadList(final String strUrl) throws MalformedURLException {
		// Refuses anything verifyUrl rejects, and refuses to add more than
		// DEFAULT_NUM_CONN_PER_DOWNLOAD downloads, telling the user with a toast. Status "0" or an
		// empty string means not yet finished; "1" means finished. Any other stored value adds
		// nothing and shows no message.
		URL verifiedUrl;
		verifiedUrl = verifyUrl(strUrl);

		// If URL is not correct, then throw an exception...
		if (verifiedUrl == null) {
			throw new MalformedURLException();
		}

		if (mDownloadList.size() < DEFAULT_NUM_CONN_PER_DOWNLOAD) {
			String strPath;
			String strDownloadStatus = mdatabaseHelper.getStatus(strUrl);

			// Unfinished or unknown URL: queued only if it is not already in mHashMap.
			if (strDownloadStatus.equalsIgnoreCase("0")
					|| strDownloadStatus.equalsIgnoreCase("")) {

				if (!mHashMap.containsKey(strUrl)) {
					createDownloadingView(strUrl, true, true);
					Toast toast = Toast.makeText(context,
							"File added to download queue. #2", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(context,
							"File already in download list. #3", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

			} else if (strDownloadStatus.equalsIgnoreCase("1")) {

				// Marked finished but the file is gone: the row is recreated unqueued, so whether
				// it starts depends on the network and the stored settings inside
				// createDownloadingView.
				strPath = mdatabaseHelper.getSdCardPath(strUrl);

				File DownloadedFile = new File(strPath);
				if (!DownloadedFile.exists()) {
					createDownloadingView(strUrl, false, true);
				} else {
					Toast toast = Toast.makeText(context,
							"File is already downloaded. #2", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

			}
		} else {
			Toast toast = Toast.makeText(context, "we can not add more than "
					+ DEFAULT_NUM_CONN_PER_DOWNLOAD + " file for downloading.",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	// Add Downloading file URL with its details to Queue and create view for
	// downloads...
	public void addToDownloadList(String strUrl, String strFolderName,
			String strFileName) throws MalformedURLException {
		// Takes a target folder and file name for the Downloader. Unlike the single-argument form,
		// it does not check the DEFAULT_NUM_CONN_PER_DOWNLOAD limit, and a finished URL with a
		// missing file is queued again only if mHashMap does not already hold it.
		URL verifiedUrl;
		verifiedUrl = verifyUrl(strUrl);

		// If URL is not correct, then throw an exception...
		if (verifiedUrl == null) {
			throw new MalformedURLException();
		}

		String strPath;
		String strDownloadStatus = mdatabaseHelper.getStatus(strUrl);

		if (strDownloadStatus.equalsIgnoreCase("0")
				|| strDownloadStatus.equalsIgnoreCase("")) {

			// An unfinished URL is added without a toast here, while the finished-but-missing case
			// below does show one.
			if (!mHashMap.containsKey(strUrl)) {
				createDownloadingView(strUrl, strFolderName, strFileName, true, true);
			} else {
				Toast toast = Toast.makeText(context,
						"File already in download list. #1", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		} else if (strDownloadStatus.equalsIgnoreCase("1")) {

			strPath = mdatabaseHelper.getSdCardPath(strUrl);

			File DownloadedFile = new File(strPath);
			if (!DownloadedFile.exists()) {

				if (!mHashMap.containsKey(strUrl)) {
					createDownloadingView(strUrl, strFolderName, strFileName, true, true);
					Toast toast = Toast.makeText(context,
							"File added to download queue. #1",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast
							.makeText(context,
									"File already in download list. #2",
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

			} else {
				Toast toast = Toast.makeText(context,
						"File is already downloaded. #1", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		}
	}

	public DownloadManagerStatus addToDownloadManagerList(String strUrl) {
		// Reports the outcome in a DownloadManagerStatus instead of toasts or exceptions, so
		// callers can show their own message. The message field carries the success text as well
		// as the reason for a refusal.
		DownloadManagerStatus downloadManagerStatus = new DownloadManagerStatus();

		URL verifiedUrl;
		verifiedUrl = verifyUrl(strUrl);

		// If URL is not correct, then report an invalid URL...
		if (verifiedUrl == null) {
			downloadManagerStatus.setAddedToDownload(false);
			downloadManagerStatus.setErrorMessage("Invalid URL");
			return downloadManagerStatus;
		}

		// If the download list is equal to or greater than maximum number of
		// concurrect downloads, then report the limit...
		if (mDownloadList.size() >= DEFAULT_NUM_CONN_PER_DOWNLOAD) {
			downloadManagerStatus.setAddedToDownload(false);
			downloadManagerStatus.setErrorMessage("" + "we can not add more than "
					+ DEFAULT_NUM_CONN_PER_DOWNLOAD
					+ " file for downloading.");

			return downloadManagerStatus;
		}

		String strPath;
		// Always true on this path; the finished-but-missing branch passes false directly instead.
		boolean bAddToQueue = true;

		String strDownloadStatus = mdatabaseHelper.getStatus(strUrl);

		if (strDownloadStatus.equalsIgnoreCase("0")
				|| strDownloadStatus.equalsIgnoreCase("")) {

			bAddToQueue = true;

			if (!mHashMap.containsKey(strUrl)) {

				if (createDownloadingView(strUrl, bAddToQueue, true)) {
					downloadManagerStatus.setAddedToDownload(true);
					downloadManagerStatus.setErrorMessage("File successfully added to download list.");

				}
			} else {
				downloadManagerStatus.setAddedToDownload(false);
				downloadManagerStatus.setErrorMessage("File already in download list. please wait");

				return downloadManagerStatus;
			}

		} else if (strDownloadStatus.equalsIgnoreCase("1")) {
			strPath = mdatabaseHelper.getSdCardPath(strUrl);

			File DownloadedFile = new File(strPath);
			if (!DownloadedFile.exists()) {
				// createDownloadingView(String, boolean, boolean) always returns true, so the
				// status is set whenever this branch runs.
				if (createDownloadingView(strUrl, false, true)) {
					downloadManagerStatus.setAddedToDownload(true);
					downloadManagerStatus.setErrorMessage("File successfully added to download list.");

				}
			} else {
				downloadManagerStatus.setAddedToDownload(false);
				downloadManagerStatus.setErrorMessage("File already downloaded.");

				return downloadManagerStatus;
			}

		}

		// A stored status other than "0", "" or "1" falls through with bAddedToDownload false and
		// a null message.
		return downloadManagerStatus;
	}

	public Status getStatus(String strUrl) {

		// Maps the stored status: "" means INCOMPLETE, "0" means IN_PROGRESS, and "1" means
		// COMPLETE if the file exists, otherwise INCOMPLETE. Any other value, or an exception,
		// gives null. The database helper is created on demand so this works before the
		// constructor has set it.
		Status status = null;
		try {
			if (mdatabaseHelper == null)
				mdatabaseHelper = new DMDatabaseHelper(context);

			String strDownloadStatus = mdatabaseHelper.getStatus(strUrl);

			if (strDownloadStatus.equalsIgnoreCase(""))
				status = Status.INCOMPLETE;
			else if (strDownloadStatus.equalsIgnoreCase("0"))
				status = Status.IN_PROGRESS;
			else if (strDownloadStatus.equalsIgnoreCase("1")) {
				String strPath = mdatabaseHelper.getSdCardPath(strUrl);

				File DownloadedFile = new File(strPath);
				if (!DownloadedFile.exists()) {
					status = Status.INCOMPLETE;
				} else {
					status = Status.COMPLETE;
				}
			}

			// An INCOMPLETE URL that still has a downloader in the list is reported as IN_QUEUE;
			// the URL comparison ignores letter case.
			if (status == Status.INCOMPLETE) {
				for (int iCount = 0; iCount < mDownloadList.size(); iCount++) {
					Downloader downloader = mDownloadList.get(iCount);
					if (strUrl.equalsIgnoreCase(downloader.getUrl())) {
						status = Status.IN_QUEUE;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public void resetProgress() {
		// The static totals are zeroed at once. The view work is posted, and removing the pending
		// speed runnable there stops the one-second refresh loop.
		currentProgress = 0;

		TotalSizeToDownoload = 0;
		CurrentDownloadedSize = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				btnPauseResume.setVisibility(View.GONE);
				DownloadCount = 0;
				// Pairs with clearing isTriggred below so a new download can restart the speed
				// loop.
				SpeedHandler.removeCallbacks(sendUpdatesToUI);
				circularProgressBar.setProgress(0);
				circularProgressBar.setText("" + mDownloadList.size());
				txtSpeed.setText("0 KB/s");
				isTriggred = false;
				rellayPickerLayout.setVisibility(View.GONE);

			}
		});
	}

	public synchronized void updateProgressMainDownloadProgress() {
		try {
			// Sums total and downloaded bytes over all downloaders to get one overall percentage:
			// 50 of 200 bytes gives 25.
			TotalSizeToDownoload = 0;
			CurrentDownloadedSize = 0;

			for (int iCount = 0; iCount < mDownloadList.size(); iCount++) {
				TotalSizeToDownoload = TotalSizeToDownoload
						+ mDownloadList.get(iCount).getTotalFileSize();
				CurrentDownloadedSize = CurrentDownloadedSize
						+ mDownloadList.get(iCount).getDownloadedSize();
			}
			// If either sum is zero, currentProgress keeps its previous value instead of dividing
			// by zero.
			if (CurrentDownloadedSize != 0 && TotalSizeToDownoload != 0)
				currentProgress = (int) (((float) CurrentDownloadedSize / (float) TotalSizeToDownoload) * 100);

			// when download list is greater than 0
			if (mDownloadList.size() > 0)
				showProgress();
			else
				// if download list is 0, then call this method
				resetProgress();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// cancel the downloads with the given URL
	public void cancelDownload(String strUrl) {
		// Cancels every downloader whose URL matches, ignoring letter case; the list itself is
		// cleaned up when the CANCELLED callback reaches onDownloadingStatusChanged.
		for (int iCount = 0; iCount < mDownloadList.size(); iCount++) {
			Downloader downloader = mDownloadList.get(iCount);
			if (strUrl.equalsIgnoreCase(downloader.getUrl())) {
				if (downloader.cancel()) {
					mHashMap.containsKey(strUrl);
				}
			}
		}
	}

	// Remove download from the hash map with the URL as reference...
	public void removeFromDownloadList(Downloader downloader) {
		// Works only for URLs present in mHashMap; a downloader restored with bAddToHashMap false
		// stays in the list.
		if (mHashMap.containsKey(downloader.getUrl())) {
			int childIndex = -1;
			// The index is taken before removal because the row view sits at the same position as
			// the downloader in the list.
			if (mDownloadList.contains(downloader)) {
				childIndex = mDownloadList.indexOf(downloader);
			}

			removeFromDownloadList(childIndex);

			// remove download from download list
			mDownloadList.remove(downloader);

			// remove download from hash map
			mHashMap.remove(downloader.getUrl());
			txtCurrentDownloads.setText("" + mDownloadList.size());
			txtTotalDownloads.setText("" + TotalDownloadsNumber);
		}
	}

	// remove Download log
	public void clearDownloadLog() {

		// Hides each completed entry from the list by setting its ShowInDownloadList column to "0"
		// rather than deleting it, then reloads the rows still marked visible and builds a new
		// adapter. A null list does nothing; an empty one shows a toast.
		if (arrCompletedDownloads != null) {
			if (!arrCompletedDownloads.isEmpty()) {
				for (DownloadInfo downloadInfo : arrCompletedDownloads) {
					String strUrl = downloadInfo.Url;
					mdatabaseHelper.updateDownloadingStatus(
							"ShowInDownloadList", "0", strUrl);
				}

				if (arrCompletedDownloads != null)
					arrCompletedDownloads.clear();
				arrCompletedDownloads = mdatabaseHelper
						.getAllDownloadsToShowInList();
				arrAdapter = new DownloadCompleteListAdapter(context,
						arrCompletedDownloads);
				DownloadFiles.setAdapter(arrAdapter);
				arrAdapter.notifyDataSetChanged();

				if (arrCompletedDownloads.isEmpty())
					txtvwClearAll.setVisibility(View.GONE);
				else
					txtvwClearAll.setVisibility(View.VISIBLE);
			} else {
				Toast toast = Toast.makeText(context, "No data to clear.",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	@SuppressLint("NewApi")
	public void showClearDownloadLogConfirmationDialog() {
		// Clearing all the Downloads / Download Log...
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					clearDownloadLog();
					
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					
					break;
				}

			}
		};

		// Only the Yes button clears the log; No just closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		alertDialogBuilder.setTitle(context.getString(R.string.app_name));
		alertDialogBuilder.setMessage("Clear download log?.")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	// This method create Downloading view Object, add View Object to download
	// list.
	public boolean createDownloadingView(String strUrl, boolean bAddToQueue,
			boolean bAddToHashMap) {

		// The view must be added before the downloader enters the list (see
		// addToDownloadList(View)). bAddToHashMap decides whether the URL goes into mHashMap,
		// which later marks it as already queued.
		final Downloader downloader = new Downloader(context, strUrl, handler);

		// Because the view is inserted at index mDownloadList.size() before the downloader is
		// appended, a list holding two downloaders gives the new row child index 2 and the new
		// downloader list index 2.
		addToDownloadList(downloader.getView());
		mDownloadList.add(downloader);
		iTotalDownloadCount++;
		if (bAddToHashMap)
			mHashMap.put(strUrl, strUrl);
		downloader.setDownloadStatusListener(this);

		// When queued, a download starts only on Wi-Fi or mobile data and only if no Downloader is
		// running; otherwise the row shows its refresh view. The count check is always true at
		// this point, since the downloader has just been added.
		if(bAddToQueue){
		if (networkType == ConnectivityManager.TYPE_WIFI
				|| networkType == ConnectivityManager.TYPE_MOBILE) {
			if (mDownloadList.size() > 0 && !Downloader.isRunning)
				startDownload(downloader);
		} else {

			downloader.showRefreshView();
		}
		}else{
			// When not queued, the stored settings decide: Wi-Fi with auto-start, or mobile data
			// with cellular enabled, resumes the first download in the list; no network shows the
			// refresh view.
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				if (mdatabaseHelper.getAutoStartStatus().equalsIgnoreCase(
						"true"))
					resumeAllDownload();
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				if (mdatabaseHelper.getDownloadCellularStatus()
						.equalsIgnoreCase("true"))
					resumeAllDownload();
			} else {
				downloader.showRefreshView();
			}
		}
		
		// The label and progress updates are posted to the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				txtCurrentDownloads.setText("" + mDownloadList.size());
				txtTotalDownloads.setText("" + TotalDownloadsNumber);
				btnPauseResume.setVisibility(View.VISIBLE);
				showProgress();
			}
		});

		// Recomputes the pause/resume icon once the new downloader is in the list.
		updatePauseAllResumeAllStatus();
		return true;

	}

	// This method create Downloading view Object with the file details, add
	// View Object to download list.
	public void createDownloadingView(String strUrl, String strFolderName,
			String strFileName, boolean bAddToQueue, boolean bAddToHashMap) {

		// Same steps as the three-argument form, but passes folder and file name to the
		// Downloader. It returns nothing, updates the labels directly instead of posting them, and
		// shows the picker.
		final Downloader downloader = new Downloader(context, strUrl,
				strFolderName, strFileName, handler);

		addToDownloadList(downloader.getView());
		mDownloadList.add(downloader);
		iTotalDownloadCount++;
		if (bAddToHashMap)
			mHashMap.put(strUrl, strUrl);
		downloader.setDownloadStatusListener(this);

		if (bAddToQueue) {
			if (networkType == ConnectivityManager.TYPE_WIFI
					|| networkType == ConnectivityManager.TYPE_MOBILE) {
				if (mDownloadList.size() > 0 && !Downloader.isRunning)
					startDownload(downloader);
			} else {
				downloader.showRefreshView();
			}
		} else {
			// Unlike the three-argument form, an unqueued download on no network gets no refresh
			// view here.
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				if (mdatabaseHelper.getAutoStartStatus().equalsIgnoreCase(
						"true"))
					resumeAllDownload();
			} else if (networkType == ConnectivityManager.TYPE_MOBILE
					&& mdatabaseHelper.getDownloadCellularStatus()
							.equalsIgnoreCase("true")) {
				resumeAllDownload();
			}
		}

		txtCurrentDownloads.setText("" + mDownloadList.size());
		txtTotalDownloads.setText("" + TotalDownloadsNumber);
		rellayPickerLayout.setVisibility(View.VISIBLE);
	}

	private void startDownload(Downloader downloader) {

		// Even when the download is queued, it starts only if auto-start is stored as "true";
		// otherwise the row waits behind its refresh view.
		if (mdatabaseHelper.getAutoStartStatus().equalsIgnoreCase("true")) {
			downloader.startDownload("firstTime");
		} else {
			downloader.showRefreshView();
		}
	}

	/*
	 * Call this method when we start/Resume the downloading process on Change
	 * Status Received.
	 */
	@Override
	public void onDownloadingStatusChanged(DownloadStatus currentStatus,
			Downloader downloader) {
		// Cancelled and completed downloads leave the list and the map, the overall progress is
		// recomputed (which resets the indicator when the list empties), and the outside listener
		// is told.
		if (currentStatus == DownloadStatus.CANCELLED) {

			// Remove from download list.
			removeFromDownloadList(downloader);
			updateProgressMainDownloadProgress();
			if (statusListener != null)
				statusListener.onStatusChanged(currentStatus,
						downloader.getUrl(), downloader.getdownlodFilepath());
		} else if (currentStatus == DownloadStatus.COMPLETE) {
			iDownloadedCount++;
			// Remove from download list.
			removeFromDownloadList(downloader);
			updateProgressMainDownloadProgress();
			if (statusListener != null)
				statusListener.onStatusChanged(currentStatus,
						downloader.getUrl(), downloader.getdownlodFilepath());
		}

		// Errors keep the downloader in the list, so the user can resume it; only the listener is
		// notified.
		if (currentStatus == DownloadStatus.ERROR) {
			if (statusListener != null)
				statusListener.onStatusChanged(currentStatus,
						downloader.getUrl(), downloader.getdownlodFilepath());
		}
		// Refreshes the pause/resume icon for the states it counts, including ERROR, which counts
		// as paused there.
		if (currentStatus == DownloadStatus.PAUSED
				|| currentStatus == DownloadStatus.DOWNLOADING
				|| currentStatus == DownloadStatus.ERROR) {
			updatePauseAllResumeAllStatus();
		}
	}

	// Remove the download view at the given index from the list of views.
	public void removeFromDownloadList(final int index) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An index of -1 means the downloader was not in the list, so no row is removed.
				if (index >= 0 && linlayScrollView != null
						&& linlayScrollView.getChildCount() >= index) {
					linlayScrollView.removeViewAt(index);
				}
			}
		});
	}

	public String getFilePath(String Url) {
		// Creates the database helper on demand, like getStatus.
		if (mdatabaseHelper == null)
			mdatabaseHelper = new DMDatabaseHelper(context);
		return mdatabaseHelper.getSdCardPath(Url);
	}

	public void updatePauseAllResumeAllStatus() {
		handler.post(new Runnable() {
			@Override
			public void run() {

				// Counts paused or errored downloads against running ones, and changes the icon
				// and stat only when one group covers the whole list. A mix of states leaves both
				// unchanged.
				int iPause = 0;
				int iDownload = 0;

				for (int iCount = 0; iCount < mDownloadList.size(); iCount++) {
					if ((mDownloadList.get(iCount).getStatus() == DownloadStatus.PAUSED)
							|| (mDownloadList.get(iCount).getStatus() == DownloadStatus.ERROR)) {
						iPause++;
					} else if (mDownloadList.get(iCount).getStatus() == DownloadStatus.DOWNLOADING) {
						iDownload++;
					}
				}

				// With an empty list both counts equal the size 0, so both branches run and the
				// second one leaves the pause icon with stat 0.
				if (iPause == mDownloadList.size()) {
					btnPauseResume.setImageResource(R.drawable.resume_icon);
					stat = 1;
				}
				if (iDownload == mDownloadList.size()) {
					btnPauseResume.setImageResource(R.drawable.pause_icon);
					stat = 0;
				}

			}
		});
	}

	/*
	 * Create all the views of the download manager window
	 */
	public void setupViews() {

		// createMainWindow runs first because the other tabs are later placed inside its
		// linlayDetails; createHomeView supplies the row container and the pause/resume button.
		createMainWindow();
		createHomeView();
		createSettingsView();
		createStatsView();
		createFolderView();
	}

	public void createMainWindow() {

		// Inflated without a parent; DownloadView later shows this same view as its content.
		mainWindowView = inflater.inflate(R.layout.tab_window,
				null);

		linlayDetails = (LinearLayout) mainWindowView
				.findViewById(R.id.xlinlayDetails);
		linlayHomeTab = (LinearLayout) mainWindowView
				.findViewById(R.id.xlinlayHome);
		linlaySettingTab = (LinearLayout) mainWindowView
				.findViewById(R.id.xlinlaySettings);
		linlayStatsTab = (LinearLayout) mainWindowView
				.findViewById(R.id.xlinlayStats);
		linlayFolderTab = (LinearLayout) mainWindowView
				.findViewById(R.id.xlinlayFolders);

		imgHome = (ImageView) mainWindowView.findViewById(R.id.ximgvwHome);
		imgSettings = (ImageView) mainWindowView
				.findViewById(R.id.ximgvwSettings);
		imgStats = (ImageView) mainWindowView.findViewById(R.id.ximgvwStats);
		imgFolders = (ImageView) mainWindowView.findViewById(R.id.ximgvwFolder);

		// onClick tells the four tabs apart by comparing references with these fields.
		linlayHomeTab.setOnClickListener(this);
		linlaySettingTab.setOnClickListener(this);
		linlayStatsTab.setOnClickListener(this);
		linlayFolderTab.setOnClickListener(this);
	}

	public void createHomeView() {
		// Each tab layout has its own minimise button with the id xbtn_minimise; btnMinimise is
		// reassigned per tab, so onClick matches on the id rather than on the field.
		vwHome = inflater.inflate(R.layout.home_details, null);
		btnMinimise = (ImageView) vwHome.findViewById(R.id.xbtn_minimise);
		linlayScrollView = (LinearLayout) vwHome
				.findViewById(R.id.xlinlayScrollView);
		btnPauseResume = (ImageView) vwHome.findViewById(R.id.xbtnPauseResume);
		txtDownlodManagerNotification = (TextView) vwHome
				.findViewById(R.id.xtxtDownlodManagerNotification);
		// Stays hidden until the first download row is created.
		btnPauseResume.setVisibility(View.GONE);
		btnPauseResume.setOnClickListener(this);
		btnMinimise.setOnClickListener(this);

	}

	// create settings for DownloadManager
	public void createSettingsView() {

		vwSettings = inflater.inflate(R.layout.settings_details, null);
		// Checkbox states come from the flags the constructor loaded; each listener writes the new
		// value to the database before updating the static flag.
		btnMinimise = (ImageView) vwSettings.findViewById(R.id.xbtn_minimise);
		chkAutostart = (CheckBox) vwSettings
				.findViewById(R.id.setting_chk_autostart);
		chkCellular = (CheckBox) vwSettings
				.findViewById(R.id.setting_chk_overcellular);
		chkBackgroundDownload = (CheckBox) vwSettings
				.findViewById(R.id.setting_chk_background);

		if (bAutoStart)
			chkAutostart.setChecked(true);
		else
			chkAutostart.setChecked(false);

		if (bDownloadCellular)
			chkCellular.setChecked(true);
		else
			chkCellular.setChecked(false);

		if (bBackgroudDownload) {
			chkBackgroundDownload.setChecked(true);
		} else {
			chkBackgroundDownload.setChecked(false);
		}

		chkAutostart
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mdatabaseHelper.updateAutoStartStatus("true");

							Toast toast = Toast.makeText(context,
									"AutoStart enabled", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							bAutoStart = true;
						} else {
							mdatabaseHelper.updateAutoStartStatus("false");

							Toast toast = Toast.makeText(context,
									"AutoStart disabled", Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							bAutoStart = false;
						}
					}
				});

		chkCellular
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mdatabaseHelper
									.UpdateDownloadCellularStatus("true");

							Toast toast = Toast
									.makeText(context,
											"Download on cellular network enabled",
											Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							bDownloadCellular = true;

							// Turning cellular on while on mobile data resumes the first download
							// right away.
							if (networkType == ConnectivityManager.TYPE_MOBILE
									&& bDownloadCellular) {
								resumeAllDownload();
							}
						} else {
							mdatabaseHelper
									.UpdateDownloadCellularStatus("false");

							Toast toast = Toast
									.makeText(context,
											"Download on cellular network disabled",
											Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							bDownloadCellular = false;

							// Turning cellular off while on mobile data pauses every download.
							if (networkType == ConnectivityManager.TYPE_MOBILE) {
								pauseAllDownload();
							}
						}
					}
				});

		chkBackgroundDownload
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mdatabaseHelper
									.UpdateBackgroundDownloadStatus("true");

							Toast toast = Toast.makeText(context,
									"Background download enabled",
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							bBackgroudDownload = true;
						} else {
							mdatabaseHelper
									.UpdateBackgroundDownloadStatus("false");

							Toast toast = Toast.makeText(context,
									"Background download disabled",
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							bBackgroudDownload = false;
						}

					}
				});

		// Registers the minimise button this tab just inflated.
		btnMinimise.setOnClickListener(this);

	}

	public void handlAllBackgroundDownload() {
		// Pauses all downloads when background downloading is off; does nothing otherwise.
		if (!bBackgroudDownload)
			pauseAllDownload();
	}

	// Create Network Statics page for Download Manager
	public void createStatsView() {

		// These labels are written by calculateSpeed, the createDownloadingView methods and
		// removeFromDownloadList.
		vwStats = inflater.inflate(R.layout.stats_details, null);
		btnMinimise = (ImageView) vwStats.findViewById(R.id.xbtn_minimise);
		txtCurrentDownloads = (TextView) vwStats
				.findViewById(R.id.netstats_txt_current);
		txtTotalDownloads = (TextView) vwStats
				.findViewById(R.id.netstats_txt_totaldownload);
		txtSpeed = (TextView) vwStats.findViewById(R.id.netstats_txt_currentspeed);
		txtMaximumSpeed = (TextView) vwStats
				.findViewById(R.id.netstats_txt_speedvalue);

		btnMinimise.setOnClickListener(this);
	}

	// Create folder for Download Manager
	public void createFolderView() {

		vwFolder = inflater.inflate(R.layout.folder_details, null);
		btnMinimise = (ImageView) vwFolder.findViewById(R.id.xbtn_minimise);

		txtvwClearAll = (TextView) vwFolder
				.findViewById(R.id.xtxtvwClearAllDownloads);
		txtvwClearAll.setOnClickListener(this);
		DownloadFiles = (ListView) vwFolder.findViewById(R.id.xlistFiles);
		// Reloads only the completed downloads still marked to show, so entries hidden by
		// clearDownloadLog stay hidden; the clear label is shown only when something is listed.
		if (arrCompletedDownloads != null)
			arrCompletedDownloads.clear();
		arrCompletedDownloads = mdatabaseHelper.getAllDownloadsToShowInList();
		arrAdapter = new DownloadCompleteListAdapter(context,
				arrCompletedDownloads);
		
		DownloadFiles.setAdapter(arrAdapter);
		arrAdapter.notifyDataSetChanged();

		if (arrCompletedDownloads.isEmpty())
			txtvwClearAll.setVisibility(View.GONE);
		else
			txtvwClearAll.setVisibility(View.VISIBLE);
		btnMinimise.setOnClickListener(this);
	}

	public void setMenuDetails(int iSelected) {
		// Highlights the chosen tab icon and swaps its view into linlayDetails; 1 home, 2
		// settings, 3 stats, 4 folder, and any other value changes nothing.
		switch (iSelected) {

		case 1:
			imgHome.setImageResource(R.drawable.home_blue_hover);
			imgSettings.setImageResource(R.drawable.settings);
			imgStats.setImageResource(R.drawable.stats);
			imgFolders.setImageResource(R.drawable.folder);
			linlayDetails.removeAllViews();
			linlayDetails.addView(vwHome);
			break;

		case 2:
			imgHome.setImageResource(R.drawable.home);
			imgSettings.setImageResource(R.drawable.setting_blue_hover);
			imgStats.setImageResource(R.drawable.stats);
			imgFolders.setImageResource(R.drawable.folder);
			linlayDetails.removeAllViews();
			linlayDetails.addView(vwSettings);
			break;

		case 3:
			imgHome.setImageResource(R.drawable.home);
			imgSettings.setImageResource(R.drawable.settings);
			imgStats.setImageResource(R.drawable.stats_blue_hover);
			imgFolders.setImageResource(R.drawable.folder);
			linlayDetails.removeAllViews();
			linlayDetails.addView(vwStats);
			break;

		case 4:
			imgHome.setImageResource(R.drawable.home);
			imgSettings.setImageResource(R.drawable.settings);
			imgStats.setImageResource(R.drawable.stats);
			imgFolders.setImageResource(R.drawable.folder_blue_hover);
			linlayDetails.removeAllViews();
			// The folder tab is rebuilt each time it is opened so the completed list reflects the
			// database.
			createFolderView();
			linlayDetails.addView(vwFolder);
			break;

		default:
			break;
		}

	}

	public static void setPositionOnScreen(int x, int y) {

		// Expects the picker's parent to be an AbsoluteLayout; the cast throws if the layout
		// params are of another type.
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) rellayPickerLayout
				.getLayoutParams();
		layoutParams.x = x;
		layoutParams.y = y;
		rellayPickerLayout.setLayoutParams(layoutParams);
	}

	public void getScreenDimenstion() {
		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();

			// Stores the screen size for the drag-snap limits, plus reduced sizes: a 1000-pixel
			// height gives 550 (minus 45%) and a 1000-pixel width gives 780 (minus 22%).
			DMConstants.iDeviceHeight = display.getHeight();
			DMConstants.iModifiedDeviceHeight = (int) (display.getHeight() - (display
					.getHeight() * 0.45));
			DMConstants.iDeviceWidth = display.getWidth();
			DMConstants.iModifiedDeviceWidth = (int) (display.getWidth() - (display
					.getWidth() * 0.22));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// convert string to URL
	@SuppressLint("DefaultLocale")
	private URL verifyUrl(String url) {
		// Accepts only http and https, in any letter case; a null url throws NullPointerException
		// on toLowerCase.
		if (!url.toLowerCase().startsWith("http://")
				&& !url.toLowerCase().startsWith("https://"))
			return null;

		URL verifiedUrl = null;
		try {
			verifiedUrl = new URL(url);
		} catch (Exception e) {
			return null;
		}

		if (verifiedUrl.getFile().length() < 2)
			return null;
		return verifiedUrl;
	}

	@Override
	public void onClick(View v) {

		// Tab clicks switch pages. The pause/resume button acts on stat, and the clear label asks
		// for confirmation first. The minimise test below runs for any clicked view, since it sits
		// outside the else-if chain.
		if (v == linlayHomeTab) {
			setMenuDetails(1);
		} else if (v == linlaySettingTab) {
			setMenuDetails(2);
		} else if (v == linlayStatsTab) {
			setMenuDetails(3);
		} else if (v == linlayFolderTab) {
			setMenuDetails(4);
		} else if (v == btnPauseResume) {
			if (stat == 0)
				pauseAllDownload();
			else
				resumeAllDownload();

		} else if (v == linlayClearAll) {

			// Hides the completed entries straight away, without the confirmation dialog the clear
			// label uses.
			if (arrCompletedDownloads != null) {
				for (DownloadInfo downloadInfo : arrCompletedDownloads) {
					String strUrl = downloadInfo.Url;
					mdatabaseHelper.updateDownloadingStatus(
							"ShowInDownloadList", "0", strUrl);
				}

				if (arrCompletedDownloads != null)
					arrCompletedDownloads.clear();
				arrCompletedDownloads = mdatabaseHelper
						.getAllDownloadsToShowInList();
				arrAdapter = new DownloadCompleteListAdapter(context,
						arrCompletedDownloads);
				DownloadFiles.setAdapter(arrAdapter);
				arrAdapter.notifyDataSetChanged();
			}
		} else if (v == txtvwClearAll) {
			showClearDownloadLogConfirmationDialog();
		}

		if (v.getId() == R.id.xbtn_minimise) {
			showMainView();
		}
	}

	public void showDialog() {

		// Same steps as showDownloadWindow, always anchored to the circular indicator.
		if (downloadView != null)
			downloadView = null;

		downloadView = new DownloadView(circularProgressBar, mainWindowView,
				iSelectedIndex);

		downloadView.showLikePopDownMenu();
		rellayPickerLayout.setVisibility(View.GONE);

	}

	// all method for manual down loading of data...
	public void pauseAllDownload() {
		// Pauses every downloader, unlike resumeAllDownload, which resumes only the first; an
		// empty list leaves the icon and stat unchanged.
		if (mDownloadList != null && !mDownloadList.isEmpty()) {

			for (Downloader downloader : mDownloadList) {
				downloader.pause();
				stat = 1;
			}
			btnPauseResume.setImageResource(R.drawable.resume_icon);

		}
	}

	public void dismissDialog() {
		if (downloadView != null) {
			// Saves whether the window was showing in isDialogVisible before closing it.
			isDialogVisible = downloadView.isShowing();
			downloadView.dismiss();
		}

	}

	public Downloader getDownload(int index) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		return mDownloadList.get(index);
	}

	public ArrayList<Downloader> getDownloadList() {
		return mDownloadList;
	}

	// get the status of the last download in the list with the given URL
	public DownloadStatus getDownloadStatus(String strUrl) {
		DownloadStatus status = null;
		// The loop does not stop at a match, so the last matching downloader decides the result;
		// null means no downloader has the URL.
		for (int iCount = 0; iCount < mDownloadList.size(); iCount++) {
			if (strUrl.equalsIgnoreCase(mDownloadList.get(iCount).getUrl()))
				status = mDownloadList.get(iCount).getStatus();
		}
		return status;
	}

	public void removeDownload(int index) {
		// Removes only the list entry; its row view and its mHashMap key are left in place.
		mDownloadList.remove(index);
	}

	public void handleProgressBarView() {

		// Toggles the picker and keeps isPickershowing in step with its visibility.
		if (isPickershowing) {
			isPickershowing = false;
			rellayPickerLayout.setVisibility(View.GONE);
		} else {
			isPickershowing = true;
			rellayPickerLayout.setVisibility(View.VISIBLE);
		}
	}

	// Sets the maximum number of downloads in the download list
	public void setMaxNumDownload(int maxNumDownload) {
		// The change is static, so it affects every caller of the shared instance.
		DEFAULT_NUM_CONN_PER_DOWNLOAD = maxNumDownload;
	}

	// setDownloadAutoStart to true of false
	// by setting true means download will start automatically after network is
	// available.
	public void setDownloadAutoStart(boolean bValue) {
		bAutoStart = bValue;
		// Stored as "true" or "false", the same strings the auto-start checks compare against.
		mdatabaseHelper.updateAutoStartStatus("" + bValue);
	}

	// setDownloadBackgroud to true of false
	// By setting true means downloads keep running when the application
	// is not visible to user.
	public void setDownloadBackgroud(boolean bValue) {
		bBackgroudDownload = bValue;
		// Read by handlAllBackgroundDownload to decide whether to pause everything.
		mdatabaseHelper.UpdateBackgroundDownloadStatus("" + bValue);
	}

	// setDownloadCellular to true of false
	// By setting true means download will start on Cellular data.
	public void setDownloadCellular(boolean bValue) {
		bDownloadCellular = bValue;
		// Updates both the static flag and the stored value; resumeAllDownload reads only the
		// stored value.
		mdatabaseHelper.UpdateDownloadCellularStatus("" + bValue);
	}

	public void setIndicatorBackgroundColor(int color) {
		// Setters for the indicator's colours. Each does nothing until setMainProgressView has
		// created the indicator.
		if (circularProgressBar != null)
			circularProgressBar.setCircleColor(color);
	}

	public void setIndicatorDefaultColor(int color) {
		// Calls setBarColor, the same call setMainProgressView uses when it first colours the bar.
		if (circularProgressBar != null)
			circularProgressBar.setBarColor(color);
	}

	public void setIndicatorProgressColor(int color) {
		// Calls setRimColor, the same call setMainProgressView uses when it first colours the rim.
		if (circularProgressBar != null)
			circularProgressBar.setRimColor(color);
	}

	public void setIndicatorBackgroundColor(String color) {
		// String forms of the three colour setters, taking the same kind of text that
		// setMainProgressView passes.
		if (circularProgressBar != null)
			circularProgressBar.setCircleColor(color);
	}

	public void setIndicatorDefaultColor(String color) {
		if (circularProgressBar != null)
			circularProgressBar.setBarColor(color);
	}

	public void setIndicatorProgressColor(String color) {
		if (circularProgressBar != null)
			circularProgressBar.setRimColor(color);
	}

	@Override
	public void onDownloadingStarted(Downloader downloader) {
	}

	@Override
	public void onDownloadingFileSizeChanged(Downloader downloader) {
		// A file-size change alters the overall total, so the combined percentage is recomputed.
		updateProgressMainDownloadProgress();
	}

	@Override
	public void onDownloadProgressChanged(final int progress, final String url) {

		// Passes per-item progress straight on to the registered listener.
		synchronized (url) {
			statusListener
					.onItemDownloadProgressChanged(url, progress);
		}

	}

	@Override
	public void onDownloadSpeedChanged() {
		// Many speed callbacks arrive; only the first arms the one-second loop, which then keeps
		// itself going.
		if (!isTriggred) {
			SpeedHandler.postDelayed(sendUpdatesToUI, 1000);
			isTriggred = true;
		}
	}

	// Get Total Number of Downloads
	public int getTotalNoOfDownloads() {
		// Counts rows created through the queued createDownloadingView forms since this instance
		// was built, not the database total.
		return iTotalDownloadCount;
	}

	// Get Downloaded Count
	public int getDownloadedCount() {
		// Incremented once for each COMPLETE callback.
		return iDownloadedCount;
	}

	// show uncompleted download status..
	public void showUncompleteDownloadStatus() {
		// clear the contents of download list
		mDownloadList.clear();
		// retrieve the incomplete download URL to display download status
		UnCompletedDownloadItemlist = mdatabaseHelper
				.getAllUncompleteDownloadingList();
		// If there are any old [Incomplete] downloads, then invoke the
		// createDownloadingView() method to create Downloader layout to start
		// or resume the old or broken downloads...
		for (String strUrl : UnCompletedDownloadItemlist) {
			// Recreated without queueing and without adding to mHashMap; with bAddToQueue false
			// each call may resume the first download, depending on the network and the stored
			// settings.
			createDownloadingView(strUrl, false, false);
		}
		// Shows the number of unfinished URLs read from the database.
		circularProgressBar.setText("" + UnCompletedDownloadItemlist.length);

		showProgress();
	}

	public class DownloadManagerStatus {
		/**
		 * Result of addToDownloadManagerList: whether the URL was added, and a message for either
		 * outcome.
		 */
		public String ErrorMessage;
		public boolean bAddedToDownload = false;

		public String getErrorMessage() {
			return ErrorMessage;
		}

		public boolean isAddedToDownload() {
			return bAddedToDownload;
		}

		public void setAddedToDownload(boolean bAddedToDownload) {
			this.bAddedToDownload = bAddedToDownload;
		}

		public void setErrorMessage(String errorMessage) {
			ErrorMessage = errorMessage;
		}

	}

	// enum for Status
	public enum Status {
		/**
		 * Values returned by getStatus, which can also return null.
		 */
		INCOMPLETE, IN_PROGRESS, COMPLETE, IN_QUEUE
	}

	
	public void createDownloadingView(String strUrl) {
		// Adds a row and downloader without touching mHashMap, without queueing, and without
		// raising iTotalDownloadCount; addEmptyDownloadView runs between adding the view and
		// adding the downloader.
		final Downloader downloader = new Downloader(context, strUrl, handler);

		addToDownloadList(downloader.getView());
		downloader.addEmptyDownloadView();
		mDownloadList.add(downloader);
		downloader.setDownloadStatusListener(this);
		txtCurrentDownloads.setText("" + mDownloadList.size());
		txtTotalDownloads.setText("" + TotalDownloadsNumber);
	}

	

	public void addToDownloadList(View view) {
		// The view goes in at the position the downloader is about to take in mDownloadList;
		// without the row container nothing is added and TotalDownloadsNumber stays the same.
		if (linlayScrollView != null) {
			linlayScrollView.addView(view,
					mDownloadList.size());

			TotalDownloadsNumber = TotalDownloadsNumber + 1;
		}

	}
	
}
