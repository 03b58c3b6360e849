/*
 * Robolectric tests drive the TalrifenWebView plugin, which is itself the WebView, through
 * callMethod and check what it reports to the engine. A local HTTP server echoes each request's
 * path in the page, so fetched() can show which URL the view was sent to. The tests cover the
 * finished-page events, history and reload, the answer to an unknown method, the pixels of
 * getBitmap() and hide/show.
 */
package com.talrifen.view.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ImageDescription;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads no page: the pages are served from 127.0.0.1, the test fetches
 * what the web view was sent to, and the shadow plays WebViewClient's page callbacks
 * (onPageStarted, onPageFinished) as Android does after a load; history entries are pushed as
 * loaded pages would push them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalrifenWebViewTest {
	/**
	 * Handle the plugin view is created with; it comes first in every SendWapperEvent checked
	 * here.
	 */
	private static final long HANDLE = 0x41L;

	private HttpServer server;
	private String base;
	private TalrifenWebView web;

	@Before
	public void start() throws Exception {
		Singletons.reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The body echoes the path, e.g. "/one.html" becomes
				// "<html><body>/one.html</body></html>".
				byte[] page = ("<html><body>" + exchange.getRequestURI().getPath() + "</body></html>").getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "text/html");
				exchange.sendResponseHeaders(200, page.length);
				OutputStream out = exchange.getResponseBody();
				out.write(page);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();
		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		web = (TalrifenWebView) layout.createPluginView("TalrifenWebView", HANDLE, layout.getMainView().getHandle(),
				new Rect(0, 0, 200, 100), layout.getMainView());
		// Settles once more after creating the view so its queued work finishes before the record
		// is cleared.
		EngineRecord.settle();
		EngineRecord.clear();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** What the web view fetches for the URL it was sent to. */
	private String fetched(ShadowWebView shadow) throws IOException {
		// Re-fetches the last URL the view loaded and requires a 200 reply.
		HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
		assertEquals(200, connection.getResponseCode());
		InputStream in = connection.getInputStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return page;
	}

	@Test
	public void navigatesBackForwardAndRefreshesAndReportsEachFinishedPage() throws Exception {
		ShadowWebView shadow = shadowOf(web);
		// Must come before Navigate so the load fires onPageFinished, which the plugin reports.
		shadow.performSuccessfulPageLoadClientCallbacks();

		web.callMethod("Navigate", base + "/one.html");
		assertEquals("<html><body>/one.html</body></html>", fetched(shadow));
		EngineRecord.settle();
		assertEquals(Arrays.asList((Object) HANDLE, "_on_plugin_event", "DocumentComplete", base + "/one.html"),
				Arrays.asList(EngineRecord.last("SendWapperEvent").args));
		// The finished page is also reported as a LocationURL device event.
		assertEquals("[LocationURL, " + base + "/one.html]", Arrays.toString(EngineRecord.last("SendWapperDeviceEvent").args));

		shadow.pushEntryToHistory(base + "/one.html");
		shadow.pushEntryToHistory(base + "/two.html");
		web.callMethod("GoForward", "");
		// The page pushed last is current, so GoForward never reaches WebView.goForward and the
		// count stays 0.
		assertEquals(0, shadow.getGoForwardInvocations());
		web.callMethod("GoBack", "");
		// getOriginalUrl follows the history position: back gives one.html, forward two.html
		// again.
		assertEquals(base + "/one.html", web.getOriginalUrl());
		web.callMethod("GoForward", "");
		assertEquals(base + "/two.html", web.getOriginalUrl());
		web.callMethod("Refresh", "");
		assertEquals(1, shadow.getReloadInvocations());
		// Unlike TalrifenWebView2, this plugin answers null to an unknown method.
		assertNull(web.callMethod("Unknown", ""));
	}

	@Test
	public void getBitmapHandsTheViewsPixelsAndHideShowsToggleIt() throws Exception {
		// A solid background makes every pixel known.
		web.setBackground(new ColorDrawable(Color.GREEN));
		// WebView hands its frame to the Chromium provider, which sets it as here
		web.new PrivateAccess().super_setFrame(0, 0, 200, 100);
		ImageDescription image = web.getBitmap();
		assertEquals(200, image.width);
		assertEquals(100, image.height);
		// 200 × 100 pixels at 4 bytes each give 80000 bytes.
		assertEquals(200 * 100 * 4, image.image_data.length);
		// ARGB_8888, 4 bytes a pixel: opaque green whatever the host's order of red and blue
		assertEquals("[0, -1, 0, -1]", Arrays.toString(Arrays.copyOfRange(image.image_data, 0, 4)));

		web.hide();
		// hide makes the view INVISIBLE, not GONE, and show makes it VISIBLE again.
		assertEquals(View.INVISIBLE, web.getVisibility());
		web.show();
		assertEquals(View.VISIBLE, web.getVisibility());
	}
}
