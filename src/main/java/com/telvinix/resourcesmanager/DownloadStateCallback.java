package com.telvinix.resourcesmanager;

/**
 * What DownloadThread reports, from its own thread.
 */
interface DownloadStateCallback {
	void startDownload(long contentLength);

	void downloadProgress(long downloaded, long contentLength);

	void downloadComplete();

	void onError();
}
