/*
 * Downloads one URL to external storage with resume support, shows its progress in an inflated row
 * view, and records its state in a database row keyed by the URL. A DownloaderAsyncTask runs
 * downloadFileFromInternet on a background thread. That method reads the size already on disk,
 * asks the server for the full length, then requests the rest with an HTTP Range header and
 * appends it to the partial file. Progress reaches the view through threadHandler, which reposts
 * sendUpdatesToUI once a second while status is DOWNLOADING, and through a DownloadStatusListener.
 * The shared status field steers the read loop: pause(), error() and cancel() change it, cancel
 * the task and clear the handler queue, and startDownload() or resume() later run a new task.
 */
package com.brabelor.dm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brabelor.dm.helper.DMDatabaseHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Each instance owns one URL, the row view inflated for it, the database row keyed by that URL and
 * the current background task. It is also the click listener for the pause/resume and cancel
 * icons.
 */
public class Downloader implements View.OnClickListener {

	public static final String TAG = Downloader.class.getName();

    /**
     * Read by the read loop on every pass and written by pause(), error() and cancel(); any value
     * other than DOWNLOADING ends the loop after the current pass.
     */
    public DownloadStatus status;

    /**
     * Highest percent the read loop has passed to onDownloadProgressChanged; a report goes out
     * only when a larger percent is reached, so 40 then 40 again sends one call.
     */
    public int prevPercent = 0;

	/**
	 * -1 means the length is not known yet; getProgress() returns 0 for it and the handler shows
	 * it as 0.
	 */
	public int TotalFileSize;
	public int DownloadedFileSize;
	public int RemainingFileSize;
	public DownloadStatusListener downloadStatusListener;
	public DownloaderAsyncTask downloaderAsyncTask;

	public View DownloadView;
	public FrameLayout frmParentLayout;
	public ProgressBar mProgressBar;
	public TextView txtTitle;
	public TextView txtStatus;
	public TextView txtPercentage;
	public TextView txtCompletedSize;
	public TextView txtTotalSize;
	public ImageView btnPauseReume;
	public ImageView btnCancel;
	public LayoutInflater layoutInflater;

	public Handler DMhandler;
	public Context context;
	public String Url;
	public String FilePath;
	public String FileName;
	public String FolderName;
	public String DownloadingMessage;
	public boolean UrlIsPresent;
	public double currentSpeed;
	public DMDatabaseHelper mdatabaseHelper;
	/**
	 * Static, so every Downloader shares it; the task sets it when starting, and onPostExecute,
	 * onCancelled and cancel() clear it.
	 */
	public static boolean isRunning = false;
	public int id;
	/**
	 * True only with the five-argument constructor, which changes how folder and name are joined
	 * when downloading and when the path is stored.
	 */
	public boolean bUsedesiredFilePath = false;
	
	/**
	 * Column names passed to DMDatabaseHelper.updateDownloadingStatus together with a value and
	 * the Url that selects the row.
	 */
	public static String tblDateTime = "DateTime";
	public static String tblDownloadedSize = "DownloadedSize";
	public static String tblFileName = "FileName";
	public static String tblSDCardPath = "SDCardPath";
	public static String tblShowInDownloadList = "ShowInDownloadList";
	public static String tblStatus = "Status";
	public static String tblTotalSize = "TotalSize";
	public static String tblUrl = "Url";
	
	public static enum DownloadStatus {
		DOWNLOADING, PAUSED, COMPLETE, CANCELLED, ERROR, LOADING;
	}

	/**
	 * Places the file in the app's folder on external storage, named after the URL's last path
	 * segment. The task is created here but runs only once startDownload() or resume() is called.
	 */
	public Downloader(Context context, String Url,Handler handler) {
		this.Url = Url;
		this.context = context;
		this.DMhandler=handler;
		mdatabaseHelper = new DMDatabaseHelper(this.context);
		FolderName = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files/";
		getFileNameFromUrl(Url);
		setupview();
		this.bUsedesiredFilePath = false;
		downloaderAsyncTask = new DownloaderAsyncTask();
		
	}
	
	/**
	 * Uses the caller's folder and name as given; FilePath joins them with a separator, while the
	 * download and completion code join them directly.
	 */
	public Downloader(Context context, String Url, String folderName, String FileName, Handler handler) {
		this.Url = Url;
		this.context = context;
		this.DMhandler=handler;
		FolderName = folderName;
		this.FileName = FileName;
		this.FilePath = FolderName + File.separator + FileName;
		mdatabaseHelper = new DMDatabaseHelper(this.context);
		setupview();
		this.bUsedesiredFilePath = true;
		downloaderAsyncTask = new DownloaderAsyncTask();
		
	}

	/**
	 * Takes everything after the last '/', so ".../music/song.mp3" gives "song.mp3" and a query
	 * string stays part of the name; a URL with no '/' is used whole.
	 */
	private void getFileNameFromUrl(String Url) {
		FileName = Url.substring(Url.lastIndexOf('/') + 1, Url.length());
		if (FolderName == null) {
			FolderName = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getApplicationContext().getPackageName() + "/files/";
		} else {
			FolderName = "" + FolderName;
		}
		FilePath = FolderName + File.separator + FileName;
	}

	/**
	 * Binds the row's views, makes both icons call onClick, resets the sizes and starts in the
	 * loading look with the controls hidden.
	 */
	private void setupview() {
		layoutInflater = LayoutInflater.from(context);
		DownloadView = layoutInflater.inflate(R.layout.download_view, null);
        mProgressBar = (ProgressBar) DownloadView.findViewById(R.id.download_progressBar);
		txtTitle = (TextView) DownloadView.findViewById(R.id.download_txt_title);
		txtStatus = (TextView) DownloadView.findViewById(R.id.download_txt_status);
		txtPercentage = (TextView) DownloadView.findViewById(R.id.download_txt_Percentage);
		txtCompletedSize = (TextView) DownloadView.findViewById(R.id.download_txt_CompletedSize);
		btnPauseReume = (ImageView) DownloadView.findViewById(R.id.download_btn_pause);
		btnCancel = (ImageView) DownloadView.findViewById(R.id.download_btn_close);
		btnPauseReume.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		final GestureDetector gestureDetector = new GestureDetector(context, new MyGestureDetector());
		// Returning true makes the row consume every touch, so only the fling detector sees it.
		DownloadView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		setanimationToTitle();
		TotalFileSize = -1;
		DownloadedFileSize = 0;
		RemainingFileSize = 0;
		txtTitle.setText("" + getFileName());
		showLoadingView();

	}

	/**
	 * Integer division, so 1500 bytes gives 1.
	 */
	public int DownloadedFileSizeInKB() {
		return DownloadedFileSize/1024;
	}

    /**
     * path and zipname are joined with no separator, so path must end with one, and entries are
     * written under that same path. The first IOException returns false and leaves the entries
     * already written in place.
     */
    private boolean unpackZip(String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try
        {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            ByteArrayOutputStream baos;
            byte[] buffer = new byte[1024];
            int count;
            while ((ze = zis.getNextEntry()) != null)
            {
                baos = new ByteArrayOutputStream();
                filename = ze.getName();
                // skip entries whose name would place them outside the zip's folder
                File outFile = new File(path + filename);
                // For a zip at /d/a.zip the prefix is "/d/", so "sub/b.txt" passes and "../b.txt"
                // resolves to the parent folder and is skipped.
                if (!outFile.getCanonicalPath().startsWith(new File(path + zipname).getCanonicalFile().getParent() + File.separator))
                {
                    zis.closeEntry();
                    continue;
                }
                // A folder's entry makes the folder, and a file's folders are made before it.
                if (ze.isDirectory())
                {
                    outFile.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                outFile.getParentFile().mkdirs();
                fout = new FileOutputStream(path + filename);
                // Each read of up to 1024 bytes goes through baos to the file, and baos is then
                // emptied so the next chunk starts fresh.
                while ((count = zis.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, count);
                    fout.write(baos.toByteArray());
                    baos.reset();
                }

                fout.close();
                zis.closeEntry();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // The zip is closed here, and after an error the last file too; closing a closed
            // stream does nothing.
            try
            {
                if (fout != null)
                    fout.close();
                if (zis != null)
                    zis.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Checks the text after the last '.', lowercased and only at its start, so "b.ZIP" and
     * "b.zip?x=1" both pass.
     */
    private boolean isZipFile(String Url) {
        int index = Url.lastIndexOf('.') + 1;
        String fileExt = Url.substring(index, Url.length()).toLowerCase();

        if (fileExt.startsWith("zip")) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Fills the row from the stored record for Url; sizes "512" and "2048" show 25%. If either
	 * size string fails to parse, the exception is caught and the later steps, including setting
	 * status, are skipped.
	 */
	public void addEmptyDownloadView() {
		try {
			DownloadInfo databaseObject = mdatabaseHelper.getDownloadInfo(Url);
			txtTitle.setText(databaseObject.getFileName());
			txtStatus.setText(databaseObject.getStatus());
			DownloadedFileSize = Integer.parseInt(databaseObject.getDownloadedSize());
			TotalFileSize = Integer.parseInt(databaseObject.getTotalSize());
			mProgressBar.setProgress((int) getProgress());
			txtPercentage.setText((int)getProgress()+ "%");
			status = DownloadStatus.DOWNLOADING;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows every control with the pause icon; the read path posts it once the server has replied.
	 */
	public void showPreapredView() {
		txtStatus.setText("" + getStatus());
		mProgressBar.setVisibility(View.VISIBLE);
		txtPercentage.setVisibility(View.VISIBLE);
		txtCompletedSize.setVisibility(View.VISIBLE);
		btnPauseReume.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		btnPauseReume.setImageResource(R.drawable.pause_icon);
	}

	/**
	 * Hides progress and buttons until a connection has replied.
	 */
	public void showLoadingView() {
		txtStatus.setText("Loading...");
		mProgressBar.setVisibility(View.INVISIBLE);
		txtPercentage.setVisibility(View.INVISIBLE);
		txtCompletedSize.setVisibility(View.INVISIBLE);
		btnPauseReume.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);

	}

	/**
	 * Marks the download PAUSED and shows the controls; it starts no task and leaves the icon as
	 * it is.
	 */
	public void showRefreshView() {
		status = DownloadStatus.PAUSED;
		txtStatus.setText("" + getStatus());
		mProgressBar.setVisibility(View.VISIBLE);
		txtPercentage.setVisibility(View.VISIBLE);
		txtCompletedSize.setVisibility(View.VISIBLE);
		btnPauseReume.setVisibility(View.VISIBLE);
		btnCancel.setVisibility(View.VISIBLE);
		if (downloadStatusListener != null) {
			downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.PAUSED, this);
		}
	}

	public String getFileName() {
		return FileName;
	}

	public int getTotalFileSizeInKB() {
		return TotalFileSize/1024;
	}

	/**
	 * Creates a missing folder (one level only) and returns the length of folder/fileName, or 0 if
	 * there is no such file; that length is where a resumed download starts.
	 */
	public int getFileSize(String path,String fileName) {
		File folder = new File(path);
		if (!folder.exists())
			folder.mkdir();
		
		File file = new File(folder+"/"+fileName);
		if(file.exists()){
			Log.d(TAG, "File Size:" + file.length());
			int file_size = (int) (file.length());
			Log.d(TAG, "File Size1:" + file_size);
			return file_size;	
		}
		return 0;
	}

	/**
	 * With offset 0 the Range asks for the whole file, so the content length is the full size. -1
	 * comes back when the server sends no length, or when the connection fails, in which case
	 * error() has already run.
	 */
	public int getFileSizeFromURL(URL url, int downloadedFileSize) {
		int FileSize = -1;
 		try {
			HttpURLConnection urlCon = (HttpURLConnection)url.openConnection();
			urlCon.setRequestProperty("Range", "bytes=" + downloadedFileSize + "-");
			urlCon.connect();
			FileSize = urlCon.getContentLength();
			urlCon.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			error();
		}
		return FileSize;

	}

	/**
	 * 512 of 2048 gives 25.0; an unknown (-1) or zero size gives 0.
	 */
	public float getProgress() {
		if (TotalFileSize > 0 && DownloadedFileSize > 0) {
			return ((float) DownloadedFileSize / TotalFileSize) * 100;
		} else {
			return 0;
		}
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public DownloaderAsyncTask getTask() {
		return downloaderAsyncTask;
	}

	public int getTotalFileSize() {
		return TotalFileSize;
	}

    /**
     * Bytes gained between the last two calculateSpeed() samples.
     */
    public double getDownloadSpeed() {
        return downloadSpeed;
    }

	public int getDownloadedSize() {
		return DownloadedFileSize;
	}

	public int getRemainingFileSize() {
		return RemainingFileSize;
	}

	public View getView() {
		return DownloadView;
	}

	public String getUrl() {
		return Url;
	}

	public String getdownlodFilepath() {
		return FilePath;
	}

    /**
     * Largest number of bytes read in one loop pass.
     */
    public final int MAX_BUFFER_SIZE = 1024;

    /**
     * previousAmount holds the downloaded byte count at the last speed sample.
     */
    public int previousAmount = 0, currentAmount = 0;
    public double downloadSpeed = 0;
    /**
     * Set by calculateSpeed() and cleared by download(), so the read path takes its first sample
     * once per start.
     */
    public boolean bIsVisited = false;

    /**
     * Runs on the task's thread. bIsCancelled is the task's cancel flag read once at the start, so
     * it does not change during this call.
     */
    public void downloadFileFromInternet(URL url, boolean bIsCancelled) {
        try {
            status = DownloadStatus.DOWNLOADING;
            TotalFileSize = -1;

            // The bytes already on disk are the resume offset for the Range request below.
            // Seeding the speed baseline with them means the first sample counts only newly read
            // bytes.
            DownloadedFileSize = getFileSize(FolderName ,FileName);
            previousAmount = DownloadedFileSize;

            if (TotalFileSize == -1) {
                TotalFileSize = getFileSizeFromURL(url, 0);
                // A reply with no length is an error; a failed connection has already called
                // error().
                if (TotalFileSize < 0) {
                    if (status == DownloadStatus.DOWNLOADING)
                        error();
                    return;
                }
            }

            // TotalFileSize is zero or more here. Bytes still missing lead to a transfer; a file
            // on disk at least as long as the server's length goes to the completion branch.
            if (DownloadedFileSize < TotalFileSize || TotalFileSize <= 0) {
                InputStream MInStream = null;
                BufferedInputStream MBufferedInputStream = null;
                FileOutputStream MOutStream = null;
                try {
                    Log.d("Tag", "T" + TotalFileSize + ",D:" + DownloadedFileSize);
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestProperty("Range", "bytes=" + DownloadedFileSize + "-");
                    httpConn.connect();
                    // Both 200 and 206 pass. Any non-2xx reply ends as an error with the partial
                    // file kept. A 200 reply ignored the Range and sends the whole file, so it is
                    // written from the start.
                    if (httpConn.getResponseCode() / 100 != 2) {
                        error();
                        return;
                    }
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        previousAmount = DownloadedFileSize = 0;
                    }
                    // Removing before posting keeps a single refresh chain running instead of one
                    // per start.
                    threadHandler.removeCallbacks(sendUpdatesToUI);
                    threadHandler.post(sendUpdatesToUI);
                    final int contentLength = httpConn.getContentLength();
                    // An empty or unknown reply length ends as an error.
                    if (contentLength < 1) {
                        error();
                        return;
                    }

                    // Stream used for reading the data from the internet
                    MInStream = httpConn.getInputStream();
                    File MFile = null;

                    threadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            showPreapredView();
                        }
                    });

                    // This first sample comes before any byte is read, so it records a speed of 0
                    // when a partial file exists and sets the baseline for the one-second samples.
                    if (!bIsVisited)
                        calculateSpeed();

                    MBufferedInputStream = new BufferedInputStream(MInStream);

                    // Open the file in append mode so that an existing
                    // partial download is continued rather than replaced, unless a 200 reply
                    // sends it whole
                    File directory = new File(FolderName);
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    // On this path the folder is joined straight to the name, so a caller's folder
                    // needs a trailing separator for the file to go inside it. On both paths the
                    // file is appended to only when bytes already exist.
                    if (bUsedesiredFilePath) {
                        MFile = new File(FolderName + FileName);
                        MOutStream = new FileOutputStream(MFile, DownloadedFileSize > 0);
                    } else {
                        MFile = new File(FolderName + File.separator + FileName);
                        MOutStream = new FileOutputStream(MFile, DownloadedFileSize > 0);
                    }

                    if (downloadStatusListener != null) {
                        downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.DOWNLOADING, this);
                    }
                    int tempBytes = 0;
                    RemainingFileSize = 0;
                    // Total 2500 from 0: passes read up to 1024, 1024 and 452 bytes. The next pass
                    // finds 0 remaining, reads into an empty buffer, which returns 0, and the
                    // check below ends the loop. A short read just leaves more for later passes.
                    while (status == DownloadStatus.DOWNLOADING) {
                        if (!bIsCancelled) {
                            RemainingFileSize = TotalFileSize - DownloadedFileSize;
                            // Holding more bytes than the reported length ends the loop with
                            // status still DOWNLOADING, so the completion branch follows.
                            if (RemainingFileSize < 0) {
                                break;
                            }

                            byte[] buffer;
                            if (RemainingFileSize >= MAX_BUFFER_SIZE) {
                                buffer = new byte[MAX_BUFFER_SIZE];
                            } else {
                                buffer = new byte[RemainingFileSize];
                                Log.d(TAG, "Downloader RemainingFileSize=" + RemainingFileSize);
                            }

                            tempBytes = MInStream.read(buffer);

                            if (tempBytes == -1) {
                                break;
                            }
                            Log.d(TAG, "Downloader read=" + tempBytes);
                            MOutStream.write(buffer, 0, tempBytes);
                            DownloadedFileSize += tempBytes;
                            // The listener runs on the handler's thread; it has to be set before
                            // the task starts, because this call has no null check.
                            threadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    downloadStatusListener.onDownloadingFileSizeChanged(Downloader.this);
                                }
                            });
                        } else {
                            // With the flag set, RemainingFileSize keeps the 0 set before the
                            // loop, so after one CANCELLED post the check below ends the loop.
                            threadHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    if (downloadStatusListener != null) {
                                        downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.CANCELLED, Downloader.this);
                                    }
                                }
                            });
                        }

                        Log.d(TAG, "Downloader isCancelled = " + bIsCancelled + " ; Status = " + status + " ; " + RemainingFileSize + " / " + DownloadedFileSize
                                + " / " + TotalFileSize);
                        // This tests the remaining count taken before this pass's read, so the
                        // loop ends on the pass after the final bytes arrive.
                        if (RemainingFileSize == 0) {
                            break;
                        }
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 100L makes the product a long: 30,000,000 bytes times 100 is
                                // 3,000,000,000, which is past the int range.
                                int percent = (int) (DownloadedFileSize * 100L / TotalFileSize);
                                if (percent > prevPercent) {
                                    downloadStatusListener.onDownloadProgressChanged(percent, getUrl());
                                    prevPercent = percent;
                                }
                            }
                        });
                    }

                    // Still DOWNLOADING means no pause(), error() or cancel() ran during the loop.
                    if (status == DownloadStatus.DOWNLOADING) {

                        status = DownloadStatus.COMPLETE;

                        threadHandler.post(new Runnable() {

                            @Override
                            public void run() {


                                if (downloadStatusListener != null) {
                                    downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.COMPLETE, Downloader.this);
                                }
                            }
                        });


                        // The stored path is built the same way as the file that was written.
                        if (bUsedesiredFilePath) {
                            mdatabaseHelper.updateDownloadingStatus(Downloader.tblSDCardPath, FolderName + FileName, Url);
                        } else {
                            mdatabaseHelper.updateDownloadingStatus(Downloader.tblSDCardPath, FilePath, Url);
                        }
                        // "1" marks the row complete; error() writes "0".
                        mdatabaseHelper.updateDownloadingStatus(Downloader.tblStatus, "1", Url);
                        mdatabaseHelper.updateDownloadingStatus(Downloader.tblDateTime, getCurrentTimeInUTCFormatToString(), Url);
                        mdatabaseHelper.updateDownloadingStatus(Downloader.tblTotalSize, "" + TotalFileSize, Url);
                        mdatabaseHelper.updateDownloadingStatus(Downloader.tblDownloadedSize, "" + DownloadedFileSize, Url);

                        threadHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                btnPauseReume.setImageResource(R.drawable.resume_icon);
                                txtStatus.setText("" + getStatus());
                            }
                        });

                        // Unpacks into the download folder; the download stays COMPLETE whatever
                        // unpackZip returns.
                        if(isZipFile(Url)) {
                            unpackZip(FolderName, FileName);
                        }

                    }
                } catch (Exception e) {
                    // A failure in transfer, writing or database steps pauses the download, and
                    // pause() stores the downloaded size so a later resume continues from it.
                    e.printStackTrace();
                    pause();
                    Log.d(TAG, "" + e.toString());
                } finally {
                    // A failure while closing turns into error().
                    try {
                        if (MOutStream != null) {
                            MOutStream.flush();
                            MOutStream.close();
                            MInStream.close();
                        }
                        if (bIsCancelled)
                            MBufferedInputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        error();
                    }
                }
            } else {
                // Nothing is fetched here. The listener is called directly on the task's thread,
                // while the view change is posted.
                status = DownloadStatus.COMPLETE;

                if (bUsedesiredFilePath) {
                    mdatabaseHelper.updateDownloadingStatus(Downloader.tblSDCardPath, FolderName + FileName, Url);
                } else {
                    mdatabaseHelper.updateDownloadingStatus(Downloader.tblSDCardPath, FilePath, Url);
                }
                mdatabaseHelper.updateDownloadingStatus(Downloader.tblStatus, "1", Url);
                mdatabaseHelper.updateDownloadingStatus(Downloader.tblDateTime, getCurrentTimeInUTCFormatToString(), Url);
                // In this branch the file is already full, so the total size is stored as both
                // sizes.
                mdatabaseHelper.updateDownloadingStatus(Downloader.tblTotalSize, "" + TotalFileSize, Url);
                mdatabaseHelper.updateDownloadingStatus(Downloader.tblDownloadedSize, "" + TotalFileSize, Url);
                if (downloadStatusListener != null) {
                    downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.COMPLETE, this);
                }


                threadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        btnPauseReume.setImageResource(R.drawable.resume_icon);
                        txtStatus.setText("" + getStatus());
                    }
                });
            }

        } catch (Exception e) {
            // Any other failure, including from getFileSize or the Range request setup, ends as
            // ERROR.
            error();
            e.printStackTrace();
        }
    }

	/**
	 * download() resets status and the view first. The row is then rewritten with zero sizes and
	 * status "0", and the refresh removed, before the task starts, so that a task which gets ahead
	 * keeps its own row and the refresh it posts. An AsyncTask can execute only once, so a new task
	 * is started.
	 */
	public void resume(String status) {
		download();
		if (bUsedesiredFilePath) {
			mdatabaseHelper.insertUpdateSongDownloadInfo(FileName, Url, "0", "0", "0", "1", FilePath);
		} else {
			mdatabaseHelper.insertUpdateSongDownloadInfo(FileName, Url, "0", "0", "0", "1", FilePath);
		}
		threadHandler.removeCallbacks(sendUpdatesToUI);
		downloaderAsyncTask = new DownloaderAsyncTask();
		downloaderAsyncTask.execute(Url);
	}

	/**
	 * Any other mode leaves the database untouched and only starts or restarts the task.
	 */
	public void startDownload(String mode) {
		// Only "firstTime" creates the row, with zero sizes and status "0".
		if (mode.equalsIgnoreCase("firstTime")) {
			if (bUsedesiredFilePath) {
				mdatabaseHelper.insertUpdateSongDownloadInfo(FileName, Url, "0", "0", "0", "1", FolderName + FileName);
			} else {
				mdatabaseHelper.insertUpdateSongDownloadInfo(FileName, Url, "0", "0", "0", "1", FilePath);
			}
		}
		// A FINISHED task is replaced and started. A PENDING task, as left by the constructors,
		// pause() or cancel(), is started as it is. The refresh is removed only before a task
		// starts, so a RUNNING task keeps its own.
		if (downloaderAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			Log.d(TAG, "downloaderAsyncTask " + AsyncTask.Status.RUNNING);
		} else if (downloaderAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			Log.d(TAG, "downloaderAsyncTask " + AsyncTask.Status.FINISHED);
			threadHandler.removeCallbacks(sendUpdatesToUI);
			downloaderAsyncTask = new DownloaderAsyncTask();
			downloaderAsyncTask.execute(Url);
		} else if (downloaderAsyncTask.getStatus() == AsyncTask.Status.PENDING) {
			Log.d(TAG, "downloaderAsyncTask " + AsyncTask.Status.PENDING);
			threadHandler.removeCallbacks(sendUpdatesToUI);
			downloaderAsyncTask.execute(Url);
		}
	}

	/**
	 * When the task is RUNNING it is cancelled, which interrupts its thread, and replaced by a
	 * fresh PENDING task that startDownload() can execute. Clearing the handler queue stops the
	 * refresh chain and drops pending posts before the paused look is posted.
	 */
	public void pause() {
	    downloadSpeed = 0.0;
		status = DownloadStatus.PAUSED;
		if (downloaderAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			downloaderAsyncTask.cancel(true);
            downloaderAsyncTask = new DownloaderAsyncTask();
		}
		mdatabaseHelper.updateDownloadingStatus(Downloader.tblDownloadedSize, "" + DownloadedFileSize, Url);
		if (downloadStatusListener != null) {
			downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.PAUSED, this);
		}

		threadHandler.removeCallbacksAndMessages(null);
		threadHandler.post(new Runnable() {

			@Override
			public void run() {
				txtStatus.setText("" + getStatus());
				btnPauseReume.setVisibility(View.VISIBLE);
				btnPauseReume.setImageResource(R.drawable.resume_icon);
				btnCancel.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The task is cancelled unless it has finished, but it is not replaced. When this is called
	 * from the task's own thread, the cancel makes onCancelled run instead of onPostExecute, so
	 * DMhandler receives 11.
	 */
	public void error() {
        downloadSpeed = 0.0;
		if (downloaderAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
			downloaderAsyncTask.cancel(true);
		}
		status = DownloadStatus.ERROR;
		mdatabaseHelper.updateDownloadingStatus(Downloader.tblStatus, "0", Url);
		mdatabaseHelper.updateDownloadingStatus(Downloader.tblDownloadedSize, "" + DownloadedFileSize, Url);
		if (downloadStatusListener != null) {
			downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.ERROR, this);
		}

		threadHandler.removeCallbacksAndMessages(null);
		threadHandler.post(new Runnable() {

			@Override
			public void run() {
				txtStatus.setText("" + getStatus());
				btnPauseReume.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				btnPauseReume.setImageResource(R.drawable.resume_icon);
			}
		});
	}

    /**
     * Called about once a second from the handler, so the difference reads as bytes per second:
     * counts of 40960 then 61440 give 20480. The speed is left unchanged while nothing has been
     * downloaded.
     */
    public void calculateSpeed() {
        bIsVisited = true;
        currentAmount = DownloadedFileSize;
        synchronized (this) {
            if (this.currentAmount > 0) {
                this.downloadSpeed = this.currentAmount - this.previousAmount;
            }
            this.previousAmount = this.currentAmount;
            this.downloadStatusListener.onDownloadSpeedChanged();
        }
    }

    /**
     * Built without a Looper argument, so it uses the looper of the thread that constructs the
     * Downloader, and the task's posts run on that thread.
     */
    public Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (status == DownloadStatus.DOWNLOADING) {
                txtStatus.setText("" + getStatus());
                mProgressBar.setProgress((int) getProgress());
                int progressPercentage = (int) getProgress();
                txtPercentage.setText(progressPercentage + "%");
                String completedSize = DownloadManager.showFileSize(getDownloadedSize());
                String totalSize = DownloadManager.showFileSize(getTotalFileSize() == -1 ? 0 : getTotalFileSize());
                txtCompletedSize.setText("" + completedSize + " / " + totalSize);

                calculateSpeed();
                downloadStatusListener.onDownloadProgressChanged(progressPercentage, getUrl());
                // refresh the view again in one second
                threadHandler.postDelayed(sendUpdatesToUI, 1000);
            }

        }

    };

    /**
     * Sends message 0 so that handleMessage runs; handleMessage posts this Runnable again while
     * DOWNLOADING, which forms the one-second chain.
     */
    public Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            threadHandler.sendEmptyMessage(0);
        }
    };

    /**
     * PAUSED or ERROR resumes; any other status, including LOADING or COMPLETE, pauses.
     */
    public void onClick(View v) {
		if (v == btnPauseReume) {
			if ((status == DownloadStatus.PAUSED)
					|| status == DownloadStatus.ERROR) {
				resume("resume");
			} else {
				pause();
			}
		} else if (v == btnCancel) {
			cancel();
		}
	}

	/**
	 * Prepares a new start: clears the speed flag, sets DOWNLOADING, drops queued refreshes and
	 * posts, and shows the pause icon. It starts no task.
	 */
	public void download() {
		bIsVisited = false;
		status = DownloadStatus.DOWNLOADING;
		threadHandler.removeCallbacksAndMessages(null);
		threadHandler.post(new Runnable() {

			@Override
			public void run() {
				txtStatus.setText("" + getStatus());
				btnPauseReume.setImageResource(R.drawable.pause_icon);
			}
		});
	}

	/**
	 * Returns the result of AsyncTask.cancel, which is false for a task that has already finished.
	 * Setting CANCELLED stops the read loop. Only the database row is deleted here, and the file
	 * on disk stays.
	 */
	public boolean cancel() {
		boolean flag = downloaderAsyncTask.cancel(true);
		downloaderAsyncTask = new DownloaderAsyncTask();
		isRunning = false;
		threadHandler.removeCallbacksAndMessages(null);
		status = DownloadStatus.CANCELLED;
		btnPauseReume.setImageResource(R.drawable.resume_icon);
		try {
			mdatabaseHelper.DeleteDownloadEntry(Url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (downloadStatusListener != null) {
			downloadStatusListener.onDownloadingStatusChanged(DownloadStatus.CANCELLED, this);
		}

		return flag;
	}

	/**
	 * Attaches a 1.5-second in-from-bottom animation to the status text.
	 */
	public void setanimationToTitle() {

		Animation inFromBottom = AnimationFactory.inFromBottom();
		inFromBottom.setDuration(1500);
		txtStatus.setVisibility(View.GONE);
		txtStatus.setAnimation(inFromBottom);
		txtStatus.setVisibility(View.VISIBLE);
	}

	/*
	 * Shows a toast naming the direction of a swipe
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distances are in pixels and velocities in pixels per second, as GestureDetector reports
		 * them.
		 */
		public static final int SWIPE_MIN_DISTANCE = 120;
		public static final int SWIPE_MAX_OFF_PATH = 250;
		public static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Too much vertical drift means no swipe: 150 px across with 300 px down is
				// ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Toast.makeText(context, "Left Swipe", Toast.LENGTH_SHORT).show();
				}

				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Toast.makeText(context, "Right Swipe", Toast.LENGTH_SHORT).show();
				}

				else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					// bottom to top swipe
					Toast.makeText(context, "up Swipe", Toast.LENGTH_SHORT).show();
				}

				// top to bottom swipe
				else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					Toast.makeText(context, "down Swipe", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// nothing
			}
			return true;
		}

	}

	/**
	 * DMhandler receives 10 500 ms after a normal finish and 11 500 ms after a cancel.
	 */
	class DownloaderAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		public void onCancelled() {
			super.onCancelled();
			isRunning = false;
			DMhandler.sendEmptyMessageDelayed(11, 500);
		}

		public void onPreExecute() {
				super.onPreExecute();
				isRunning = true;
		}

		/**
		 * When offline, it only logs; status and view stay as they are, and onPostExecute still
		 * sends 10.
		 */
		public Void doInBackground(String... download_url) {
			isRunning = true;
			URL url = null;
			if (isOnline()) {
				try {
					url = new URL(download_url[0]);
					downloadFileFromInternet(url,isCancelled());
				} catch (MalformedURLException e) {
					e.printStackTrace();
					error();
				}
			} else {
				Log.d(TAG, "user is offline");
			}
			return null;
		}

		public void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			isRunning = false;
			DMhandler.sendEmptyMessageDelayed(10, 500);
		}
	}

	public void setDownloadStatusListener(final DownloadStatusListener downloadStatusListener) {
		this.downloadStatusListener = downloadStatusListener;
	}

	/**
	 * Needs an active network that is both available and connected; any exception counts as
	 * offline.
	 */
	public boolean isOnline() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Returns "" when no quality has been saved.
	 */
	public String getStreamingQualitySavedName() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(DownloadActivity.STREAMING_QUALITY, "");
	}

	/**
	 * Maps the saved quality to a folder name, with "" for an unset or unknown value.
	 */
	public String getQualityFolder() {
		String qualitySavedName = getStreamingQualitySavedName();
		if (qualitySavedName.equalsIgnoreCase(DownloadActivity.STREAMING_LOW)) {
			return "2G";
		} else if (qualitySavedName.equalsIgnoreCase(DownloadActivity.STREAMING_MEDIUM)) {
			return "3G";
		} else if (qualitySavedName.equalsIgnoreCase(DownloadActivity.STREAMING_HIGH)) {
			return "HIGH";
		} else {
			return "";
		}
	}

	/**
	 * SimpleDateFormat uses the device's default time zone and locale here, giving day, short
	 * month, year and 24-hour time. Returns null only if formatting throws.
	 */
	public static String getCurrentTimeInUTCFormatToString() {
		String dateTimeStr = null;
		try {
			String format_str = "dd MMM yyyy HH:mm:ss";
			Timestamp time = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format_str);
			dateTimeStr = simpleDateFormat.format(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dateTimeStr;
	}
	
}
