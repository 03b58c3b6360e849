/*
 * Robolectric tests drive the TalrifenWebView2 plugin, whose first child is the WebView that does
 * the rendering. A local HTTP server answers with a page, a PDF, or a binary under /files/, and
 * the tests act as the browser would with these replies. The checks cover the events the plugin
 * sends to the engine, its navigation answers, the intent it starts for a file some app can show,
 * the DownloadManager request it makes for any other file, and the dialog that settles an SSL
 * error. Each test gets a new server and a new view, and the server is stopped afterwards.
 */
package com.talrifen.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads no page: pages and files are served from 127.0.0.1, and what the
 * browser does with them is played as Android does: the page callbacks after a load (the
 * shadow), a page script calling the app's bridge, a download handed to the DownloadListener
 * with the reply's headers, an untrusted certificate reported to onReceivedSslError.
 */
@RunWith(RobolectricTestRunner.class)
public class TalrifenWebView2Test {
	/**
	 * Handle the plugin view is created with; every SendWapperEvent checked below names it first.
	 */
	private static final long HANDLE = 0x42L;

	private HttpServer server;
	private String base;
	private TalrifenActivity activity;
	private TalrifenWebView2 web;
	private WebView renderer;

	@Before
	public void start() throws Exception {
		Singletons.reset();
		// Port 0 lets the system pick a free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// Default reply for any path not matched below: a page whose script calls the
				// bridge's fireUserNotify.
				byte[] body = ("<html><script>window.talrifen.fireUserNotify('ready')</script></html>").getBytes("UTF-8");
				String type = "text/html";
				// The .pdf check comes first, so a PDF under /files/ is still served as
				// application/pdf.
				if (path.endsWith(".pdf")) {
					type = "application/pdf";
					body = "%PDF-1.4".getBytes("US-ASCII");
				} else if (path.startsWith("/files/")) {
					type = "application/octet-stream";
					body = new byte[] { 1, 2, 3 };
				}
				if (!type.equals("text/html")) {
					// Non-HTML replies name the last path segment in quotes: "/docs/report.pdf"
					// gives filename "report.pdf".
					exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"");
				}
				exchange.getResponseHeaders().add("Content-Type", type);
				// Giving body.length sends a fixed-length reply, which the client needs for
				// getContentLengthLong().
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// Built from the port actually bound, since the port was picked at start.
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();
		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		web = (TalrifenWebView2) layout.createPluginView("TalrifenWebView2", HANDLE, layout.getMainView().getHandle(),
				new Rect(0, 0, 200, 100), layout.getMainView());
		// The WebView that renders the pages; shadow callbacks and history are driven through it,
		// not through the plugin.
		renderer = (WebView) web.getChildAt(0);
		EngineRecord.clear();
	}

	@After
	public void stop() {
		// A delay of 0 closes the server at once and frees the port before the next test.
		server.stop(0);
	}

	@Test
	public void navigatesRunsScriptGoesBackAndForwardAndHearsThePage() throws Exception {
		ShadowWebView shadow = shadowOf(renderer);
		// Must come before Navigate so that the load fires the page callbacks the plugin turns
		// into events.
		shadow.performSuccessfulPageLoadClientCallbacks();

		assertEquals("true", web.callMethod("Navigate", base + "/index.html"));
		EngineRecord.settle();
		assertEquals(Arrays.asList((Object) HANDLE, "_on_plugin_event", "DocumentComplete", base + "/index.html"),
				Arrays.asList(EngineRecord.last("SendWapperEvent").args));
		// Besides DocumentComplete, the finished page is reported as a LocationURL device event.
		assertEquals("[LocationURL, " + base + "/index.html]", Arrays.toString(EngineRecord.last("SendWapperDeviceEvent").args));

		// the page's script calls the bridge
		((TalrifenWebView2.JavascriptInterfaceClass) shadow.getJavascriptInterface("talrifen")).fireUserNotify("ready");
		assertEquals(Arrays.asList((Object) HANDLE, "_on_plugin_event", "TitleChange", "ready"),
				Arrays.asList(EngineRecord.last("SendWapperEvent").args));

		assertEquals("true", web.callMethod("Navigate", "javascript:document.title"));
		// A javascript: URL is evaluated as a script rather than loaded as a page.
		assertEquals("javascript:document.title", shadow.getLastEvaluatedJavascript());

		// History is still empty, so there is nothing to go back to.
		assertEquals("false", web.callMethod("GoBack", ""));
		shadow.pushEntryToHistory(base + "/index.html");
		shadow.pushEntryToHistory(base + "/two.html");
		// The page pushed last is the current one, so there is nothing ahead of it yet.
		assertEquals("false", web.callMethod("GoForward", ""));
		assertEquals("true", web.callMethod("GoBack", ""));
		assertEquals(base + "/index.html", renderer.getOriginalUrl());
		assertEquals("true", web.callMethod("GoForward", ""));
		assertEquals("true", web.callMethod("Refresh", ""));
		// Refresh reloads exactly once.
		assertEquals(1, shadow.getReloadInvocations());
		// The plugin answers "false" to a method name it does not know.
		assertEquals("false", web.callMethod("Unknown", ""));
	}

	/** Fetches the URL and hands it to the DownloadListener as WebView does with a file it does not show. */
	private void download(String url) throws IOException {
		// A real fetch, so the headers passed on below are the server's, e.g. a length of 8 for
		// the PDF body.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		DownloadListener listener = shadowOf(renderer).getDownloadListener();
		listener.onDownloadStart(url, "Mozilla/5.0", connection.getHeaderField("Content-Disposition"),
				connection.getContentType(), connection.getContentLengthLong());
		connection.disconnect();
	}

	@Test
	public void aFileOpensInAViewerAppOrGoesToTheDownloadManager() throws Exception {
		// Registers an activity that views http data of type application/pdf, so a PDF download
		// can resolve to it.
		ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.View");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataScheme("http");
		pdf.addDataType("application/pdf");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

		download(base + "/docs/report.pdf");
		// The PDF goes to the viewer and not to the DownloadManager: the started intent carries
		// the URL and the MIME type.
		Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(base + "/docs/report.pdf", view.getDataString());
		assertEquals("application/pdf", view.getType());

		download(base + "/files/data.bin");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// application/octet-stream has no registered viewer, so the file becomes the first
		// DownloadManager request.
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		// Title from the quoted filename, description the URL, destination the public Downloads
		// folder under that same name.
		assertEquals("data.bin", request.getTitle());
		assertEquals(base + "/files/data.bin", request.getDescription());
		assertEquals("application/octet-stream", request.getMimeType());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "data.bin").getPath(),
				request.getDestination().getPath());

		// a name the server does not quote, and a header that names no file
		DownloadListener listener = shadowOf(renderer).getDownloadListener();
		// An unquoted filename is read as well, even though the URL's last segment here is "get".
		listener.onDownloadStart(base + "/files/get?id=7", "Mozilla/5.0", "attachment; filename=notes.bin", "application/octet-stream", 3);
		assertEquals("notes.bin", shadowOf(downloads.getRequest(1)).getTitle());
		// With no filename in the header, the title falls back to the URL's last segment,
		// "log.bin".
		listener.onDownloadStart(base + "/files/log.bin", "Mozilla/5.0", "attachment", "application/octet-stream", 3);
		assertEquals("log.bin", shadowOf(downloads.getRequest(2)).getTitle());
	}

	/**
	 * Records which of proceed or cancel the dialog chose; answer stays null until a button is
	 * clicked.
	 */
	private static class Handler extends SslErrorHandler {
		String answer;

		@Override
		public void proceed() {
			answer = "proceed";
		}

		@Override
		public void cancel() {
			answer = "cancel";
		}
	}

	/**
	 * Reports an SSL_UNTRUSTED error to the web view's client and checks that the newest dialog
	 * shows the ssl_invalid string, looked up by name.
	 */
	private Handler sslError() {
		Handler handler = new Handler();
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("127.0.0.1", "127.0.0.1", new Date(), new Date()),
				"https://127.0.0.1/");
		shadowOf(renderer).getWebViewClient().onReceivedSslError(renderer, handler, error);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(activity.getResources().getIdentifier("ssl_invalid", "string", activity.getPackageName())),
				((ShadowAlertDialog) shadowOf(dialog)).getMessage().toString());
		return handler;
	}

	@Test
	public void anInvalidCertificateAsksWhetherToGoOn() {
		Handler ok = sslError();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// performClick is true only when a click listener is attached to the button.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		// Lets work queued by the click run before the handler's answer is read.
		EngineRecord.settle();
		assertEquals("proceed", ok.answer);

		// A second error opens a new dialog, which getLatestDialog() now returns.
		Handler cancel = sslError();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		EngineRecord.settle();
		assertEquals("cancel", cancel.answer);
	}
}
