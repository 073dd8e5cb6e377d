/*
 * Downloads one URL per task into a shared folder on a background thread. Bytes are written to a
 * `.tmp` file named by the current time, which is renamed to a name derived from the URL once the
 * stream has been read to its end. `setDownloadFolder` must run first: it sets the static folder
 * and deletes leftover temp files, and `getTaskForURL` throws until it has. From `doInBackground`
 * until `onPostExecute`, a running task is registered in a static map keyed by URL, so callers can
 * find an in-flight download and attach a listener. The listener is immediately given the last
 * known progress.
 */
package com.zalnovio.app.core;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.zalnovio.app.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class DownloadTask extends AsyncTask<String, Integer, File> {

	private static final String TAG = "DownloadTask";
	/**
	 * Maps each URL to its running task. The class lock guards it; the static synchronized method
	 * and the `synchronized (DownloadTask.class)` blocks share that lock.
	 */
	private static Map<String, DownloadTask> sDownloader = new HashMap<String, DownloadTask>();
	
	private DownloadListener mListener;
	private String mDownloadUrl;
	private static File FOLDER_PATH;
	private boolean mOverrideFile = false;
	/**
	 * Last published percentage. `onPreExecute` sets it to -1, so `setDownloadListener` does not
	 * replay a value before the first update arrives.
	 */
	private int mCurrentProgress;
	public static final String TEMP_FILES_EXTENSION = ".tmp";
	
	public static void setDownloadFolder(File folderPath) {
		FOLDER_PATH = folderPath;
		// `File.list` returns null when the folder is not a directory or cannot be read, hence the
		// null check below.
		String[] tempFiles = FOLDER_PATH.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(TEMP_FILES_EXTENSION);
			}
		});
		
		if (tempFiles != null) {
			for (String file : tempFiles) {
				// Names from `list` are relative, and `deleteFile` resolves them against
				// `FOLDER_PATH`.
				deleteFile(file);
			}
		}
	}
	
	private static void deleteFile(String path) {
		try {
			if (path != null) {
				File file = new File(FOLDER_PATH, path);
				if (file.delete()) {
					Utils.Log.i(TAG, "file Deleted: " + path);
				} else {
					Utils.Log.i(TAG, "file failed to delete: " + path);
				}
			}	
		} catch (Throwable e) {
			Utils.Log.i(TAG, "file failed to delete: " + path, e);
		}
	}
	
	public synchronized static DownloadTask getTaskForURL(String url) {
		if (FOLDER_PATH == null) {
			throw new RuntimeException("No path for file download");
		}
		// Null when no task is currently registered for this URL.
		return sDownloader.get(url);
	}
	
	public interface DownloadListener {
		void onDownloadStarted();
		void onDownloadProgress(int progress);
		void onDownLoadCompleted(File file);
	}

	public DownloadTask() {
		super();
	}
	
	public DownloadTask(boolean overrideFile) {
		this();
		mOverrideFile = overrideFile;
	}
	
	public synchronized DownloadListener getDownloadListener() {
		return mListener;
	}

	public synchronized void
			setDownloadListener(DownloadListener downloadListener) {
		// Synchronized with `getDownloadListener`, so a listener set from another thread is seen
		// by later callbacks.
		mListener = downloadListener;
		if (mListener != null && mCurrentProgress >= 0) {
			mListener.onDownloadProgress(mCurrentProgress);
		}
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mCurrentProgress = -1;
		DownloadListener listener = getDownloadListener();
		if (listener != null) {
			listener.onDownloadStarted();
		}
	}

	@Override
	protected File doInBackground(String... args) {
		
		mDownloadUrl = args[0];
		synchronized (DownloadTask.class) {
			sDownloader.put(mDownloadUrl, this);
		}
		
		String fileName;
		try {
			fileName = URLEncoder.encode(mDownloadUrl, "utf-8").replace("%", "_");
		} catch (UnsupportedEncodingException e1) {
			Utils.Log.i(TAG, "failed to convert url to file name. using alternative");
			fileName = URLUtil.guessFileName(mDownloadUrl, null, null);
		}
		
		InputStream input = null;
		File file = new File(FOLDER_PATH, fileName);
		// Writing to a separate file keeps a partial download from sitting under the final name.
		// The `.tmp` extension lets `setDownloadFolder` purge these files later.
		File tmpFile = new File(FOLDER_PATH, String.valueOf(System.currentTimeMillis()) + TEMP_FILES_EXTENSION);
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {
			// An existing final file is returned unchanged unless the task was built with
			// `overrideFile` true.
			if (file.exists()) {
				if (!mOverrideFile) {
					return file;
				}
				deleteFile(fileName);
			}
			URL url = new URL(mDownloadUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// expect HTTP 200 OK
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utils.Log.i(TAG, "Server returned HTTP " + connection.getResponseCode()
						+ " " + connection.getResponseMessage());
				return null;
			}

			// used to report download progress
			int fileLength = connection.getContentLength();

			// download the file
			input = connection.getInputStream();
		
			if (!tmpFile.exists() && !tmpFile.createNewFile()) {
				Utils.Log.i(TAG, "Could not create new file");
				return null;
			}
			output = new FileOutputStream(tmpFile);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				// stop if the task was cancelled
				if (isCancelled()) {
					input.close();

					return null;
				}
				total += count;
				// publishing the progress....
				if (fileLength > 0) { // only if total length is known
					// For example, 1024 of 4096 bytes gives 1024*100/4096 = 25. `total` is a long,
					// so the product does not overflow int.
					publishProgress((int) (total * 100 / fileLength));
				}
				output.write(data, 0, count);
			}

		} catch (Exception e) {
			Utils.Log.i(TAG, "Exception while downloading file: ", e);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			return null;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException ignored) {
			}

			if (connection != null) {
				connection.disconnect();
			}
		}

		// Reached only after the read loop ended normally. If the rename fails, the caller gets
		// null.
		if (tmpFile.renameTo(file)) {
			return file;
		} else {
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Stored so that a listener attached later can be replayed the current percentage.
		mCurrentProgress = progress[0];
		DownloadListener listener = getDownloadListener();
		if (listener != null) {
			listener.onDownloadProgress(mCurrentProgress);
		}
	}

	@Override
	protected void onCancelled() {
		// Routes cancellation through `onPostExecute`, so the task is unregistered and the
		// listener receives a null file.
		onPostExecute(null);
	}

	@Override
	protected void onPostExecute(File result) {
		synchronized (DownloadTask.class) {
			sDownloader.remove(mDownloadUrl);
		}
		DownloadListener listener = getDownloadListener();
		if (listener != null) {
			listener.onDownLoadCompleted(result);
			// Drops the listener after the final callback, so the task keeps no reference to it.
			setDownloadListener(null);
		}
	}
}
