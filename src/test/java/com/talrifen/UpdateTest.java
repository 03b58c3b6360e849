/*
 * Drives the startup updater end to end. launch() resets the singletons and builds
 * TalrifenUpdatorActivity, and run() alternates idling the main looper with draining the paused
 * background executor until neither has work left. A local HttpServer plays the content server:
 * publish() builds the start.json update definition from resources(), device() and resource(), and
 * other files come from the served map, with each requested path recorded in order. Tests then
 * click the latest dialog's buttons and check the files under the app path, ArchiveInfo.xml, the
 * progress dialog and the next started activity. The last few tests check the version rule, config
 * parsing, a read helper and an update resource directly.
 */
package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrifen.engine.EngineRecord;
import com.talrifen.util.FirstExecution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The startup update: TalrifenUpdatorActivity started as the launcher starts it, each start in a
 * new process (Singletons.reset) over the same files and preferences, a local HTTP server as the
 * content server, and the AsyncTasks run on Robolectric's paused background executor.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The page the bundled archive installs as index.html on the first start. A test that expects
	 * no update to have run checks that it is still there.
	 */
	private static final String BUNDLED_PAGE = "<html><body>Talrifen</body></html>\n";

	/**
	 * AsyncTask work queues here and runs only when runAll is called, so tests decide when
	 * background steps happen.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Response bodies keyed by request path without its leading slash. A concurrent map, since the
	 * server's thread reads it while the test thread writes.
	 */
	private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
	/**
	 * The paths the server was asked for, in arrival order. The server thread appends while the
	 * test reads and clears it, hence a copy-on-write list.
	 */
	private final List<String> requested = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted once per test, so every start in the test finds the storage permission already
		// held.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Routes the AsyncTasks onto the paused executor above. This has to be done before any
		// updator is started.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void tearDown() {
		// Null when no server was made, or when a test stopped it and cleared the field itself.
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void firstStartInstallsTheBundledArchiveAndStartsTheRuntime() throws Exception {
		// No bootstrap URL is given, so this first start can only install the bundled archive.
		TalrifenUpdatorActivity updator = start(null);

		File appPath = appPath();
		assertEquals(BUNDLED_PAGE, read(new File(appPath, "index.html")));
		assertTrue(read(new File(appPath, "ArchiveInfo.xml")).contains("file=\"app.zip\" version=\"1\""));
		for (String name : new String[] { "start.json", "resource.xml", "archivefiles.js" }) {
			assertTrue(name, new File(appPath, name).exists());
		}
		// start.tmp must be gone once the install has finished.
		assertFalse(new File(appPath, "start.tmp").exists());
		assertProgress("Installing updates…");

		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TalrifenActivity.class.getName(), intent.getComponent().getClassName());
		for (String key : new String[] { "StartupURL", "ProjectURL", "StartupFilename", "BootstrapURL", "script" }) {
			assertTrue(key, intent.hasExtra(key));
		}
		assertTrue(updator.isFinishing());
		// The runtime is started with the very intent the updator sent, as the launcher would
		// start it.
		Robolectric.buildActivity(TalrifenActivity.class, intent).setup();
		EngineRecord.settle();
		assertTrue(EngineRecord.names().contains("nativeLoadApplication"));

		// the next start has nothing to check: straight to the runtime
		start(null);
		assertEquals(TalrifenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterStartsAfterEnableAutoUpdateFetchOnlyOutdatedResources() throws Exception {
		start(null);
		Robolectric.buildActivity(TalrifenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		EngineRecord.settle();
		enableAutoUpdate();
		// The flag is true right after enableAutoUpdate. After the first update has run it turns
		// false (checked further down).
		assertTrue(new FirstExecution(app).isFirstExe_enableAutoUpdate());

		// app.zip "1.0" is the installed "1"; index.html, for this device model, is new and
		// replaces the bundled page
		String url = serve();
		// The item carries an updateurl pointing back at this server's start.json, so later plain
		// starts know where to check. The item text ends with ", " because publish puts "Os" right
		// after it.
		String item = "\"autoupdate\": \"auto\", \"updateurl\": \"" + url + "\", ";
		// The installed app.zip is "1" and "1" against "1.0" is not outdated, so it is skipped.
		// index.html "2" sits under the Device entry for this model and is not installed yet, so
		// it is fetched.
		publish(item, resources(resource("Module", "app.zip", "1.0")) + device(resource("Module", "index.html", "2")));
		served.put("index.html", "new page".getBytes(StandardCharsets.UTF_8));
		// launch sets the activity up without running its tasks, so the listener below is attached
		// before any state event fires.
		launch(url);
		final List<String> states = new CopyOnWriteArrayList<String>();
		TalrifenUpdateManager.getInstance().addUpdateStateListener(new TalrifenUpdateStateListener() {
			@Override
			public void update(TalrifenUpdateStateEvent e) {
				states.add(e.getType() + " " + e.getStatus());
			}
		});
		run();
		// The positive button confirms the update on the confirmation dialog.
		click(DialogInterface.BUTTON_POSITIVE);

		// Only the definition and index.html were asked for, which proves app.zip was skipped.
		assertEquals(Arrays.asList("start.json", "index.html"), requested);
		assertTrue(states.toString(), states.containsAll(Arrays.asList("SYNCHRONIZE 0", "SYNCHRONIZE 100", "DOWNLOAD 100", "PROCESS 100")));
		assertEquals("new page", read(new File(appPath(), "index.html")));
		assertTrue(read(new File(appPath(), "ArchiveInfo.xml")).contains("file=\"index.html\" version=\"2\""));
		assertProgress("Downloading updates…");
		// The runtime receives the URL that the update was checked against.
		assertEquals(url, shadowOf(app).getNextStartedActivity().getStringExtra("BootstrapURL"));
		assertFalse(new FirstExecution(app).isFirstExe_enableAutoUpdate());

		// the installed definition now asks for auto update from its updateurl: a plain start
		// fetches the newer archive and unpacks it, and leaves index.html alone
		requested.clear();
		// The app.zip version "2" is newer than the installed "1" (first parts 2 against 1).
		// index.html "2" equals the installed "2" and is left alone.
		publish(item, resources(resource("Module", "app.zip", "2")) + device(resource("Module", "index.html", "2")));
		served.put("app.zip", zip("about.html", "about"));
		// No URL is passed: the check relies only on the updateurl saved from the installed
		// definition.
		start(null);
		click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("start.json", "app.zip"), requested);
		assertEquals("about", read(new File(appPath(), "about.html")));
		assertEquals("new page", read(new File(appPath(), "index.html")));
		assertProgress("Installing updates…");
		assertEquals(TalrifenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serverDownLetsTheCheckGoOnButFailsTheDownloadWithTheDialog() throws Exception {
		start(null);
		enableAutoUpdate();

		// down at the check: the start goes on to the runtime (after the updator's timer)
		String url = serve();
		// The server is stopped at once, so the check cannot connect.
		server.stop(0);
		TalrifenUpdatorActivity updator = start(url);
		// Polls up to 200 times, 50 ms apart (about 10 s), until the updator's timer finishes it.
		// run() then delivers the start of the runtime.
		for (int i = 0; i < 200 && !updator.isFinishing(); i++) {
			Thread.sleep(50);
		}
		run();
		assertEquals(TalrifenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// down at the download: the failure dialog, with the error as the config asks, then exit
		url = serve();
		publish("", resources(resource("Module", "index.html", "2")));
		ActivityController<TalrifenUpdatorActivity> controller = launch(url);
		// Set after setup but before run(), so the updator's tasks read errormsg=true.
		TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().setErrormsg(true);
		run();

		// Stopped after the check has fetched the definition but before the download is confirmed,
		// so only the download fails. The field is cleared so tearDown does not stop it again.
		server.stop(0);
		server = null;
		click(DialogInterface.BUTTON_POSITIVE);

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message is the failure text, a newline, then the exception. It starts with the
		// connection error's class name.
		assertTrue(message, message.startsWith("The update failed.\njava.net.ConnectException"));
		// The second positive click is on the failure dialog, and it ends the updator.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(controller.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(BUNDLED_PAGE, read(new File(appPath(), "index.html")));
		// A failed download leaves both the page and the archive record untouched.
		assertFalse(read(new File(appPath(), "ArchiveInfo.xml")).contains("index.html"));
	}

	@Test
	public void cancelOnTheConfirmationFollowsTheCancelableFlag() throws Exception {
		start(null);
		enableAutoUpdate();
		String url = serve();
		publish("", resources(resource("Module", "index.html", "2")));
		served.put("index.html", "new page".getBytes(StandardCharsets.UTF_8));

		// cancelable (the default): Cancel starts the runtime without updating
		start(url);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(TalrifenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A cancelled confirmation downloads nothing, so the server saw only the definition
		// request.
		assertEquals(Arrays.asList("start.json"), requested);
		assertEquals(BUNDLED_PAGE, read(new File(appPath(), "index.html")));

		// not cancelable: the other button is Exit, which only closes
		ActivityController<TalrifenUpdatorActivity> controller = launch(url);
		// Set before run(), so the confirmation is built with the non-cancelable buttons.
		TalrifenResourceManager.getInstance().getConfig().getUpdatorConfig().setCancelable(false);
		run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(controller.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newerEngineIsDownloadedAndHandedToTheInstaller() throws Exception {
		start(null);
		enableAutoUpdate();
		String url = serve();
		// the manifest's versionName is 1.0
		publish("", resources(resource("Module", "app.zip", "1"), resource("Engine", "app.apk", "1.1")));
		served.put("app.apk", "engine".getBytes(StandardCharsets.UTF_8));
		TalrifenUpdatorActivity updator = start(url);
		click(DialogInterface.BUTTON_POSITIVE);

		// The install request is a VIEW intent carrying the APK type, with a file URI to the copy
		// saved in external storage.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(TalrifenResourceManager.getInstance().getExternalStoragePath(), "app.apk");
		assertEquals("file://" + apk.getPath(), install.getData().toString());
		assertEquals("engine", read(apk));
		assertTrue(updator.isFinishing());
		// After handing the APK to the installer the runtime is not started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void versionRuleComparesNumbersPartByPart() {
		TalrifenDefaultUpdateHandler handler = new TalrifenDefaultUpdateHandler2();
		// Compared as numbers part by part, not as strings: in "1.9" against "1.10", 9 < 10, so it
		// is outdated. In "1" against "1.0" the parts compare equal, so it is not. A null
		// installed version counts as outdated, and a null offered version never does.
		assertTrue(handler.isOutdated("1.9", "1.10"));
		assertTrue(handler.isOutdated("1.0", "1.0.1"));
		assertTrue(handler.isOutdated(null, "1"));
		assertFalse(handler.isOutdated("1", "1.0"));
		assertFalse(handler.isOutdated("2.0", "1.9.9"));
		assertFalse(handler.isOutdated("1", null));
	}

	@Test
	public void cancelledPermissionRequestEndsWithTheRefusalNotACrash() {
		TalrifenUpdatorActivity updator = launch(null).get();
		// Empty arrays are what a cancelled permission request delivers. The updator must handle
		// them without finishing.
		updator.onRequestPermissionsResult(200, new String[0], new int[0]);
		assertFalse(updator.isFinishing());
	}

	@Test
	public void configRestartIsRead() throws Exception {
		TalrifenConfig config = new TalrifenConfig();
		config.load(new ByteArrayInputStream("<talrifen-config><updator restart=\"true\" /></talrifen-config>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(config.getUpdatorConfig().isRestart());
	}

	@Test
	public void readKeepsTheBytesReadBeforeTheStreamEnds() throws Exception {
		// The stream holds 3 bytes and the buffer 8. Both overloads must report the 3 bytes read
		// before the stream ended, and the stream variant must also write them out.
		assertEquals(3, TalrifenUtils.read(new ByteArrayInputStream(new byte[3]), new byte[8]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(3, TalrifenUtils.read(new ByteArrayInputStream(new byte[3]), out, 8));
		assertEquals(3, out.size());
	}

	@Test
	public void resourceOfAnOsWithoutItemHasNoURL() {
		// The OS is built with a null item, so there is no update URL for the resource to take.
		assertNull(TalrifenUpdateResource.newInstance("Module", "app.zip", new TalrifenUpdateOS(null, "Android")).getURL());
	}

	/** A new process: the updator built as the launcher builds it, with the URL through its setter. */
	private ActivityController<TalrifenUpdatorActivity> launch(String bootstrapURL) {
		Singletons.reset();
		// Drains the activities earlier starts queued, so the next getNextStartedActivity sees
		// only what this start begins.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// what the earlier starts started
		}
		// buildActivity creates the activity without running its lifecycle. The URL therefore has
		// to be set here, before setup() runs onCreate.
		ActivityController<TalrifenUpdatorActivity> controller = Robolectric.buildActivity(TalrifenUpdatorActivity.class);
		if (bootstrapURL != null) {
			controller.get().setBootstrapURL(bootstrapURL);
		}
		return controller.setup();
	}

	private TalrifenUpdatorActivity start(String bootstrapURL) {
		TalrifenUpdatorActivity updator = launch(bootstrapURL).get();
		run();
		return updator;
	}

	/** Runs the updator's delayed start, its background tasks and what they post, until all wait. */
	private void run() {
		do {
			// Advancing the main looper by a second also runs its delayed posts, such as the
			// updator's delayed start.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			EngineRecord.settle();
		} while (background.runAll() > 0);
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The click's handlers may start background tasks, so run() follows every click.
		run();
	}

	/** The script command, as the engine hands it on (TalrifenAppHelper.execDeviceAPI). */
	private static void enableAutoUpdate() throws Exception {
		// The method is looked up as declared and made accessible before it is invoked with the
		// JSON command.
		Method exec = TalrifenAppHelper.class.getDeclaredMethod("execDeviceAPI", String.class);
		exec.setAccessible(true);
		exec.invoke(TalrifenAppHelper.getInstance(), "{\"div\": \"Update\", \"method\": \"enableAutoUpdate\"}");
	}

	private static void assertProgress(String message) {
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// Progress equal to its maximum shows that the step named in the message ran to its end.
		assertEquals(dialog.getMax(), dialog.getProgress());
	}

	private String serve() throws IOException {
		// Port 0 takes any free port. The address returned below includes the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The path loses its leading slash: "/start.json" becomes "start.json", the key
				// used in served.
				String path = exchange.getRequestURI().getPath().substring(1);
				requested.add(path);
				byte[] body = served.get(path);
				// A missing path gets 404 with length -1, meaning no body. A known path gets 200
				// and its exact length.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/start.json";
	}

	private void publish(String item, String os) {
		// Example: publish("", resources(resource("Module", "index.html", "2"))) gives {"Update":
		// {"Item": {"Os": [{"systemtype": "Android", "Resource": [{"type": "Module", "file":
		// "index.html", "version": "2"}]}]}}}.
		String json = "{\"Update\": {\"Item\": {" + item + "\"Os\": [{\"systemtype\": \"Android\", " + os + "}]}}}";
		served.put("start.json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static String resources(String... resources) {
		return "\"Resource\": [" + String.join(", ", resources) + "]";
	}

	private static String device(String... resources) {
		// Begins with a comma so it can follow resources(). The id is this device's model, so
		// these resources apply to the test device.
		return ", \"Device\": [{\"id\": \"" + Build.MODEL + "\", " + resources(resources) + "}]";
	}

	private static String resource(String type, String file, String version) {
		return "{\"type\": \"" + type + "\", \"file\": \"" + file + "\", \"version\": \"" + version + "\"}";
	}

	private static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		return bytes.toByteArray();
	}

	private static File appPath() {
		return new File(TalrifenResourceManager.getInstance().getAppPath());
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
