/*
 * Calls TalrifenAppHelper.fileUpDownload and checks how the download and its outcome reach the
 * engine and the system. With no post data the URL goes to DownloadManager, after the storage
 * permission is granted. The completion broadcast then makes the engine receive
 * SendFileUpDownEvent, whose third argument is "0" on success and "-1" on failure. With post data
 * the request goes to the local socket server started by serve(), whose answer is saved under
 * public Downloads and listed as a completed download. A failing server answer gives a "Download
 * Failed" notification instead. EngineRecord.settle and waitFor let the work finish before the
 * assertions.
 */
package com.talrifen.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.engine.EngineRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * TalrifenAppHelper.fileUpDownload as the engine calls it. Robolectric's DownloadManager takes the
 * request but does not download: the test plays its part, marking the download's end and sending
 * the completion broadcast. The POST download goes to a local server (a plain socket, so that the
 * response headers keep the case they are sent with, as Android's client reads them).
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {

	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private TalrifenActivity activity;
	private DownloadManager downloads;
	private ServerSocket server;
	/**
	 * Written by the server thread and read by the test thread, hence volatile. It holds the raw
	 * request as received, or the exception text if serving failed.
	 */
	private volatile String request = "";

	@Before
	public void start() {
		// Each test starts as a new process, with the activity set up before any download is
		// requested.
		Singletons.reset();
		activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();
		downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	/** Answers one request with the status line and headers given, then the body. */
	private String serve(final String head, final String body) throws Exception {
		// Port 0 takes any free port, on the loopback address only, with a backlog of one
		// connection.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				StringBuilder seen = new StringBuilder();
				int length = 0;
				// Header lines are read up to the blank line. If the stream ends first, readLine
				// gives null, and the exception text ends up in request.
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					seen.append(line).append("\r\n");
					if (line.toLowerCase().startsWith("content-length:")) {
						// 15 is the length of "content-length:". For "Content-Length: 11",
						// substring(15) gives " 11", trimmed to 11.
						length = Integer.parseInt(line.substring(15).trim());
					}
				}
				seen.append("\r\n");
				for (int i = 0; i < length; i++) {
					// Exactly Content-Length characters of body are read, so no end of stream has
					// to be waited for.
					seen.append((char) in.read());
				}
				request = seen.toString();
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// Content-Length is counted in UTF-8 bytes of the body and added after the given
				// status line and headers.
				socket.getOutputStream().write((head + "\r\nContent-Length: " + bytes.length + "\r\n\r\n" + body)
						.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				request = e.toString();
			}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/export";
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		// Up to 250 checks, 20 ms apart (about 5 s), settling the engine record on each pass.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			EngineRecord.settle();
		}
	}

	/** The download's end as DownloadManager reports it: status, then the broadcast. */
	private void finish(long id, int status) {
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
		// The status is set before the broadcast, so the code receiving it finds the final status
		// when it queries the download.
		request.setStatus(status);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		EngineRecord.settle();
	}

	@Test
	public void downloadAfterThePermissionReachesEngineWhenFinished() throws Exception {
		String url = "http://127.0.0.1:8/files/report.pdf";
		// Null post data means a plain download through DownloadManager. Here the permission is
		// not yet held, so nothing is enqueued.
		TalrifenAppHelper.getInstance().fileUpDownload(url, null);
		EngineRecord.settle();
		assertEquals(0, shadowOf(downloads).getRequestCount());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, asked.requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// The request is enqueued only after this grant result is delivered to the activity.
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		assertEquals(1, shadowOf(downloads).getRequestCount());
		long id = FileDownload.getInstance().getLastedId();
		DownloadManager.Request request = shadowOf(downloads).getRequest(id);
		assertEquals(Uri.parse(url), shadowOf(request).getUri());
		// The title and the file name are the last segment of the URL's path.
		assertEquals("report.pdf", shadowOf(request).getTitle());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf"),
				new File(shadowOf(request).getDestination().getPath()));

		finish(id, DownloadManager.STATUS_SUCCESSFUL);
		EngineRecord.Call loaded = EngineRecord.last("SendFileUpDownEvent");
		assertEquals("on_load", loaded.arg(0));
		assertEquals(url, loaded.arg(1));
		// The arguments are the event name, the URL, and "0" for success.
		assertEquals("0", loaded.arg(2));
	}

	@Test
	public void postDownloadSavesTheServersFile() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		String url = serve("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=\"r.txt\"",
				"rows 1-3");
		// With post data, the request goes out as a POST to the local server rather than to
		// DownloadManager.
		TalrifenAppHelper.getInstance().fileUpDownload(url, "from=1&to=3");
		waitFor(() -> shadowOf(downloads).getCompletedDownloadsCount() > 0);

		assertTrue(request, request.startsWith("POST /export "));
		// The form data arrives as the body after the blank line.
		assertTrue(request, request.endsWith("\r\n\r\nfrom=1&to=3"));
		// The saved name comes from the Content-Disposition filename, not from the URL's
		// "/export".
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "r.txt");
		assertEquals("rows 1-3", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		ShadowDownloadManager.CompletedDownload done = shadowOf(downloads).getCompletedDownload(0);
		assertEquals(saved.getAbsolutePath(), done.getPath());
		assertEquals("text/plain", done.getMimeType());
		assertTrue(done.showNotification());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The completed download carries its own notification, so no separate notification is
		// posted.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void failedDownloadsAreReported() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		String url = "http://127.0.0.1:8/files/gone.pdf";
		TalrifenAppHelper.getInstance().fileUpDownload(url, null);
		finish(FileDownload.getInstance().getLastedId(), DownloadManager.STATUS_FAILED);
		EngineRecord.Call failed = EngineRecord.last("SendFileUpDownEvent");
		assertEquals(url, failed.arg(1));
		// A STATUS_FAILED download is reported with "-1".
		assertEquals("-1", failed.arg(2));

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A 500 answer to a POST saves nothing. It is reported by a notification on a created
		// channel.
		TalrifenAppHelper.getInstance().fileUpDownload(serve("HTTP/1.1 500 Server Error", "no"), "from=1");
		waitFor(() -> shadowOf(notifications).size() > 0 && "Download Failed".equals(
				shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Download Failed", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
		// Nothing was added as a completed download for the failed POST.
		assertEquals(0, shadowOf(downloads).getCompletedDownloadsCount());
	}

	/** The destination and URI that the download of url was given, its file name last. */
	private String[] enqueued(String url) {
		TalrifenAppHelper.getInstance().fileUpDownload(url, null);
		DownloadManager.Request request = shadowOf(downloads).getRequest(FileDownload.getInstance().getLastedId());
		return new String[] { shadowOf(request).getUri().toString(), new File(shadowOf(request).getDestination().getPath()).getName() };
	}

	@Test
	public void queryAndOddCharactersStayInTheUrlAndTheNameIsThePaths() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		String url = "http://127.0.0.1:8/files/report.pdf?id=7&token=a%26b%3Dc";
		// The query, with its encoded %26 and %3D, stays in the URI as given, while the file name
		// drops the query.
		assertArrayEquals(new String[] { url, "report.pdf" }, enqueued(url));
		// '|' is kept unescaped in both the URI and the file name.
		assertArrayEquals(new String[] { "http://127.0.0.1:8/files/a|b.pdf", "a|b.pdf" }, enqueued("http://127.0.0.1:8/files/a|b.pdf"));

		// a download removed before its broadcast arrives is passed over
		long id = FileDownload.getInstance().getLastedId();
		// Removed before its broadcast is sent, so the receiver finds no download for the id and
		// reports nothing.
		downloads.remove(id);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		EngineRecord.settle();
		assertNull(EngineRecord.last("SendFileUpDownEvent"));
	}

	@Test
	public void notificationClickReceiverCanBeUnregisteredAfterAClick() {
		FileDownload download = FileDownload.getInstance();
		download.notificationClick_registerReceiver();
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] { download.getLastedId() }));
		EngineRecord.settle();
		// Passes as long as registering, handling the click broadcast and unregistering all
		// complete without throwing.
		download.notificationClick_unregisterReceiver();
	}
}
