/*
 * Starts TalrifenActivity under Robolectric and checks what reaches the engine, read from the
 * names and arguments that EngineRecord holds. The checks cover startup order, pause and resume,
 * the application named in the intent extras, a dark theme from the config reaching the windows,
 * and file logging following the config. EngineRecord.settle is called after each step that
 * reaches the engine and before the record is read, so the assertions see the calls that step
 * caused.
 */
package com.talrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.talrifen.engine.EngineRecord;
import com.talrifen.util.FileLog;
import com.talrifen.util.Log;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs before every test, so one test's activity, config changes and recorded calls cannot
	 * leak into the next test's assertions.
	 */
	@Before
	public void reset() {
		Singletons.reset();
	}

	@Test
	public void startReachesEngineStartupInitializeLoadInOrder() {
		// setup() drives the activity through create, start and resume, which is where the engine
		// startup calls come from.
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();

		List<String> names = EngineRecord.names();
		// indexOf gives -1 for a name that was never called. So startup >= 0, startup < initialize
		// and initialize < load together prove that all three were called, and in this order: -1
		// for any of them breaks the chain.
		int startup = names.indexOf("nativeStartupPlatform");
		int initialize = names.indexOf("nativeInitializeApplication");
		int load = names.indexOf("nativeLoadApplication");
		assertTrue(names.toString(), startup >= 0 && startup < initialize && initialize < load);
		// With no config changed in this test, notifications stay off.
		assertFalse(TalrifenResourceManager.getInstance().getConfig().enableNotification());

		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		assertNotNull(layout);
		// The main view must be attached inside the layout, not merely created.
		assertEquals(layout, layout.getMainView().getParent());
	}

	@Test
	public void darkThemeFromTheConfigReachesTheWindows() {
		// The theme is set on the config before either activity is built, so both are created with
		// "dark" already in place.
		TalrifenResourceManager.createInstance(RuntimeEnvironment.getApplication()).getConfig().getApplicationConfig().setTheme("dark");
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		TalrifenUpdatorActivity updator = Robolectric.buildActivity(TalrifenUpdatorActivity.class).setup().get();

		// Theme_Material's window background, not the manifest's light one
		for (android.app.Activity each : new android.app.Activity[] { activity, updator }) {
			// The cast expects a plain colour background; another drawable type fails the test
			// here with a ClassCastException.
			ColorDrawable background = (ColorDrawable) each.getWindow().getDecorView().getBackground();
			assertEquals(0xff303030, background.getColor());
		}
	}

	@Test
	public void pauseThenResumeReachesThePlatform() {
		ActivityController<TalrifenActivity> controller = Robolectric.buildActivity(TalrifenActivity.class).setup();
		EngineRecord.settle();
		// Clearing after settling leaves only the calls made by the pause and resume below.
		// Startup calls cannot satisfy or confuse the order check.
		EngineRecord.clear();

		controller.pause();
		controller.resume();
		EngineRecord.settle();

		List<String> names = EngineRecord.names();
		// A missing pausePlatform gives -1 and fails the first condition. A missing resumePlatform
		// gives -1, which is less than any found index, and fails the second.
		assertTrue(names.toString(), names.indexOf("pausePlatform") >= 0
				&& names.indexOf("pausePlatform") < names.indexOf("resumePlatform"));
	}

	@Test
	public void intentWithAdlUrlAndScriptLoadsThatApplication() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalrifenActivity.class)
				.putExtra("StartupURL", "http://127.0.0.1/app/")
				.putExtra("ProjectURL", "http://127.0.0.1/app/project/")
				.putExtra("AdlURL", "http://127.0.0.1/app/index.xadl")
				.putExtra("script", "onStart(1)");
		Robolectric.buildActivity(TalrifenActivity.class, intent).setup();
		EngineRecord.settle();

		EngineRecord.Call load = EngineRecord.last("nativeLoadApplication2");
		assertNotNull(EngineRecord.names().toString(), load);
		// The first argument is the AdlURL's file name without its extension: "index.xadl" becomes
		// "index".
		assertEquals("index", load.arg(0));
		assertEquals("http://127.0.0.1/app/index.xadl", load.arg(1));
		assertEquals("http://127.0.0.1/app/project/", load.arg(2));
		// The license domain is taken from the StartupURL extra, not from the ProjectURL.
		assertEquals("http://127.0.0.1/app/", EngineRecord.last("nativeSetLicenseDomainURL").arg(0));
		// The script extra reaches the engine wrapped as an immediately called function, with
		// "application." put before the given call.
		assertEquals("(function() { application.onStart(1); })();", EngineRecord.last("SendApplicationEvent").arg(1));
	}

	@Test
	public void fileLoggingWritesLogLinesOnlyWhenConfigured() throws Exception {
		TalrifenResourceManager rm = TalrifenResourceManager.createInstance(RuntimeEnvironment.getApplication());
		// the log folder lies in the cache of the mounted external storage
		File logs = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "logs");

		// This first FileLog is made while the config still has file logging at its default, off.
		FileLog.createInstance(RuntimeEnvironment.getApplication());
		Log.d("StartTest", "not written");
		// Passes whether the log folder was never made or exists but is empty.
		assertFalse(logs.exists() && logs.list().length > 0);

		// A second reset stands for a new process, so the next createInstance calls build fresh
		// instances and the FileLog below is made from the config with file logging turned on.
		Singletons.reset();
		rm = TalrifenResourceManager.createInstance(RuntimeEnvironment.getApplication());
		rm.getConfig().getApplicationConfig().setFileLogging(true);
		FileLog.createInstance(RuntimeEnvironment.getApplication());
		Log.d("StartTest", "written to the file");

		File log = logs.listFiles()[0];
		String text = "";
		// Polls up to 100 times, 20 ms apart (about 2 s), because the line may reach the file only
		// after Log.d has returned. Each pass re-reads the whole file.
		for (int i = 0; i < 100 && !text.contains("written to the file"); i++) {
			Thread.sleep(20);
			text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(text, text.contains("written to the file"));
	}
}
