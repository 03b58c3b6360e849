/*
 * Downloads one file by POSTing a body to a URL on an AsyncTask, saves the response into the
 * public Downloads directory, and registers the finished file with DownloadManager so it appears
 * in the system download list. The constructor starts the task at once. onPreExecute builds the
 * notification on the UI thread before doInBackground streams the response, and onPostExecute
 * judges success by whether the output stream field is still set. The notification shows the file
 * name and switches to a failed state on error; on success it is cancelled and DownloadManager
 * posts its own.
 */
package com.talrifen.component;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FileDownloadTask {
	private Context context;
	private static final String TAG = "FileDownloadTask";
	private static final String CHANNEL_ID = "talrifen_download_channel_id";
	/**
	 * postdata is written verbatim as the UTF-8 request body.
	 */
	private String downloadUrl = "",postdata="";
	private DownloadFile downloadFile;
	private DownloadNotification notification;

	public FileDownloadTask(Context context, String downloadUrl, String postdata) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		this.postdata = postdata;
		// Construction alone starts the download; nothing else needs calling.
		new DownloadingTask().execute();
	}

	private class DownloadingTask extends AsyncTask<Void, Void, Void> {
		OutputStream os;
		/**
		 * Stays non-null only when the whole response was written. The catch in doInBackground
		 * resets it, which is how onPostExecute tells success from failure.
		 */
		FileOutputStream fos = null;// 파일 output stream

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			notification = new DownloadNotification();
		}

	@Override
	protected void onPostExecute(Void result) {
		try {
			if (fos != null) {
				com.talrifen.util.Log.v(TAG, "Download Completed");	
				// The progress notification is cancelled because addCompletedDownload is asked to
				// show the system's own completion notice.
				notification.hide();
				completeDownload();
			} else {
				com.talrifen.util.Log.e(TAG, "Download Failed");	
				notification.update("Download Failed", null, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			com.talrifen.util.Log.e(TAG, "Download Failed with Exception - " + e.getLocalizedMessage());	
			notification.update("Download Failed", null, true);			
		}

		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			// The body is written and both writer and stream are closed before getResponseCode,
			// which sends the request.
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(postdata);
			writer.flush();
			writer.close();
			os.close();
			
			int responseCode = conn.getResponseCode();
			// A non-200 code is only logged. For codes of 400 and above,
			// HttpURLConnection.getInputStream throws, and the catch below turns that into a
			// failure.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				com.talrifen.util.Log.e(TAG, "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
			}

			// The name comes from the response headers, so the file path is known only after the
			// request returns.
			downloadFile = new DownloadFile(getDownloadFileName(conn));

			notification.update(downloadFile.getName(), null, false);
			fos = new FileOutputStream(downloadFile.getFile());
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int read = 0;

			// Copies the body in 1 KB chunks until end of stream.
			while ((read = is.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
			
			fos.close();
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
			fos = null;
			com.talrifen.util.Log.e(TAG, "Download Error Exception " + e.getMessage());
			notification.update("Download Failed", null, true);
		}

		return null;
	}

	}

/**
 * Reads the Content-Disposition list in its toString form and keeps the text between the first and
 * second "=". Example: [attachment; filename="../x/a.pdf"] gives "../x/a.pdf" plus quotes and "]";
 * those are stripped, and File.getName leaves "a.pdf". No header, no "=", or a result that is
 * empty, "." or ".." gives "unknown".
 */
private String getDownloadFileName(HttpURLConnection conn) {
	String filename = "unknown";
	Object filenameObject;
	Map map = conn.getHeaderFields();
	if(map.get("Content-Disposition") != null) {
		filenameObject = map.get("Content-Disposition");

		String filenameStr = filenameObject.toString();
		if ((filenameStr != null) && (filenameStr.indexOf("=") != -1)) {
			String[] splitResults = filenameStr.split("=");
			filename = splitResults[1];
			filename = filename.replaceAll("\"", "");
			filename = filename.replaceAll("]", "");
			filename = new File(filename).getName();
			if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
				filename = "unknown";
			}
		}
	}
	
	return filename;
}

/**
 * addCompletedDownload receives the file name as both title and description, is told the file is
 * not media-scannable, and is asked to show a completion notification.
 */
private void completeDownload() {
		String fileName = downloadFile.getName();
		String mimeType = downloadFile.getMimeType(); 
		String path = downloadFile.getAbsolutePath();
		long length = downloadFile.getSize();
		
		DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.addCompletedDownload(fileName, fileName, false, mimeType, path, length, true);
}

private class DownloadFile {
	private File file;

	public DownloadFile(String fileName) {
		file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
	}
	
	public File getFile() {
		return this.file;
	}

	public String getAbsolutePath() {
		return this.file.getAbsolutePath();
	}

	public String getName() {
		return this.file.getName();
	}

	public String getMimeType() {
		MimeTypeMap type = MimeTypeMap.getSingleton();
		// The type comes from the extension alone, so an unknown or missing extension yields null.
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
		return type.getMimeTypeFromExtension(extension);
	}

	public long getSize() {
		long size = 0;
		// Returns 0 when the path is not a regular file, for example if it was never written.
		if(file.isFile())
			size = file.length();
		return size;
	}
}

private class DownloadNotification{
	private NotificationCompat.Builder notifyBuilder;
	/**
	 * Uptime in milliseconds truncated to int. Every show and hide for this task uses it, so
	 * updates replace the same notice.
	 */
	private int notificationId;

	public DownloadNotification() {
		notificationId = makeNotificationId();
		// From Android O a notification is posted only on a channel; creating it again changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
		}
		notifyBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle("")
				.setContentText("")
				.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// Starts as an indeterminate bar (max 100, progress 0), since the response length is never
		// read.
		notifyBuilder.setProgress(100, 0, true);
	}

	public void show() {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(notificationId, notifyBuilder.build());
	}

	public void hide() {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(notificationId);
	}
	
	/**
	 * A null title or content keeps the previous text. A failure swaps in the done icon and sets a
	 * determinate bar at 100 of 100. Each call re-posts the notification under the same id, and
	 * this is the only place show is called.
	 */
	public void update(String title, String content, boolean isFailed) {
		if(title != null)
			notifyBuilder.setContentTitle(title);

		if(content != null)
			notifyBuilder.setContentText(content);

		if(isFailed) {
			notifyBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			notifyBuilder.setProgress(100, 100, false);
		}
		
		show();
	}

	private int makeNotificationId() {
		return (int) SystemClock.uptimeMillis();
	}
}
}
