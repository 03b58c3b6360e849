package com.talrifen.download;

/**
 * Reports the background update task's progress and result to the updator screen.
 */
public interface OnDownloadResultListener {

	void onStart(int requestCode, int downloadCount);

	/**
	 * @param progressType "DOWNLOAD" or "DECOMPRESS"
	 */
	void onDownloading(int requestCode, int status, int count, int downloadCount, String progressType);

	void onError(int requestCode, int errorCode);

	void onResult(int requestCode);
}
