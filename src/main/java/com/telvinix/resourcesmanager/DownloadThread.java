/*
 * Downloads one URL into a target file on a worker thread that the constructor creates and start()
 * runs. To resume, the worker measures any existing file, reads the server's reported length, then
 * reopens with a Range header starting at the file's length. It appends each chunk and reports
 * progress to the callback. stop waits briefly, then interrupts, and the copy loop notices this
 * between reads.
 */
package com.telvinix.resourcesmanager;

import android.util.Log;

import com.telvinix.TelvinixException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

/**
 * Responsible for downloading of the resources package, keeps an eye on the downloading
 * process and notifies its callback about the current state of downloading.
 * 
 * Implements smart downloading: if the connection was interrupted by some reason, 
 * it will try to continue downloading from the same point. 
 */
class DownloadThread {
	private volatile String mLink;
	private volatile File mTargetFile;
	private volatile DownloadStateCallback mCallback;
	private Thread mThread = null;
	private long mContentLength;
	private long mDownloaded;

	private final static String TAG = "TelvinixDownload";

	DownloadThread(String link, File path, String fileName, DownloadStateCallback callback) throws TelvinixException {
		// Any null or empty argument rejects construction before a thread exists.
		if (link == null || link.isEmpty() || path == null || fileName == null || fileName.isEmpty() || callback == null) {
			throw new TelvinixException();
		}

		mLink = link;
		mCallback = callback;
		mTargetFile = new File(path, fileName);

		mThread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				InputStream inputStream = null;
				try {
					connection = Utils.openConnection(mLink);
					connection.setRequestProperty("Accept-Encoding", "identity");
					mCallback.startDownload(connection.getContentLength());
					// Resume example: a 4000-byte file with a reported length of 10000 requests
					// bytes=4000-, and progress counts on from 4000 toward 10000. A 10000-byte
					// file ends at once with downloadComplete and no second request.
					if (mTargetFile.exists() && mTargetFile.length() > 0) {
						setDownloaded(mTargetFile.length());
						if (getDownloadedLength() > 0) {
							setContentLength(connection.getContentLength());
							connection.disconnect();
							if (mDownloaded == mContentLength) {
								mCallback.downloadComplete();
								return;
							}
							connection = Utils.openConnection(mLink);
							connection.setRequestProperty("Accept-Encoding", "identity");
							if (mDownloaded < mContentLength) {
								connection.setRequestProperty("Range", "bytes=" + mDownloaded + "-");
							} else {
								// A file longer than the reported length, or a length reported as
								// -1, resets the counter and sends no Range; a 200 answer then
								// makes the check below delete the old file.
								setDownloaded(0);
							}
						}
					} else {
						// With no partial file, mDownloaded is still 0 here, so the total is just
						// the reported length.
						setContentLength(connection.getContentLength() + mDownloaded);
					}
					// A full body (200) starts the file over, whether or not a Range was asked for.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						setDownloaded(0);
						mTargetFile.delete();
					}
					inputStream = connection.getInputStream();
					String encoding = connection.getContentEncoding();
					Log.i(TAG, "Downloading resources: " + connection.getURL());
					// Only gzip is decoded; any other declared encoding throws and reaches
					// onError.
					if (encoding != null) {
						if (encoding.equals("gzip")) {
							inputStream = new GZIPInputStream(inputStream);
						} else {
							throw new Exception("Undefined compression: " + encoding);
						}
					}
					InputStream bufferedInputStream = new BufferedInputStream(inputStream);
					// An interrupted copy returns false and reports neither completion nor error.
					if (copyInputStream(bufferedInputStream)) {
						mCallback.downloadComplete();
					}
				} catch (Exception e) {
                    mCallback.onError();
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		});
		mThread.setName("DownloadThread");
	}

	private boolean copyInputStream(InputStream inputStream) throws IOException {
		// Opened in append mode, so a resumed body continues the existing file.
		FileOutputStream os = new FileOutputStream(mTargetFile, true);
		try {
			byte[] buffer = new byte[16384];
			while (true) {
				int read = inputStream.read(buffer);
				if (read < 0) {
					break;
				}
				// Checked after each read but before writing, so the chunk just read is dropped.
				// The file still ends on written chunks, and a later resume starts at its length.
				if (Thread.interrupted()) {
					return false;
				}
				setDownloaded(mDownloaded + read);
				os.write(buffer, 0, read);
				mCallback.downloadProgress(mDownloaded, mContentLength);
			}
		} catch (SocketTimeoutException e) {
			// Read timeouts are rethrown as plain IOException and reach onError in the worker.
			throw new IOException("Read timeout");
		} finally {
			os.close();
		}
		return true;
	}

	private long getDownloadedLength() {
		return mDownloaded;
	}

	private void setContentLength(long contentLength) {
		mContentLength = contentLength;
	}

	private void setDownloaded(long downloaded) {
		mDownloaded = downloaded;
	}

	void start() {
		if (mThread != null && !mThread.isAlive()) {
			mThread.start();
		}
	}

	void stop() {
		// Gives the worker up to 200 ms to finish before interrupting it. Interruption is noticed
		// only between reads, so stop can return while the thread is still running.
		final int TIMEOUT = 200;
		if (mThread == null) {
			return;
		}
		try {
			mThread.join(TIMEOUT);
		} catch (InterruptedException e) {
		}
		if (mThread.isAlive()) {
			mThread.interrupt();
		}
	}
}
