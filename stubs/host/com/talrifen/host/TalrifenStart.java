/*
 * The start under Robolectric (the host here), in Android's place: starts the application's
 * launcher (the manifest's MAIN/LAUNCHER activity, TalrifenUpdatorActivity) with its launcher
 * intent, the storage permission it asks for granted and its background tasks run, then follows
 * the intent it starts into TalrifenActivity; prints what the engine stand-in received, in order,
 * and saves the screen as target/talrifen-start.png; then pauses, resumes and closes it. Run by
 * the README's start command; the test run leaves it out.
 */
package com.talrifen.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalrifenStart {

	@Test
	public void start() throws IOException, ClassNotFoundException {
		Intent started = launch(new PausedExecutorService());
		System.out.println("== the launcher started " + started + " " + started.getExtras());

		ActivityController<TalrifenActivity> controller = Robolectric.buildActivity(TalrifenActivity.class, started).setup();
		EngineRecord.settle();
		print("start");
		screenshot(controller.get(), "target/talrifen-start.png");

		controller.pause();
		EngineRecord.settle();
		controller.resume();
		EngineRecord.settle();
		controller.pause().stop().destroy();
		EngineRecord.settle();
		print("after pause, resume and destroy");
	}

	/**
	 * Starts the launcher on a prepared host, with the storage permission granted and background
	 * tasks run on the given executor, until it waits; returns the intent it started.
	 */
	@SuppressWarnings("unchecked")
	public static Intent launch(PausedExecutorService background) throws ClassNotFoundException {
		AndroidHost.prepare();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowPausedAsyncTask.overrideExecutor(background);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			EngineRecord.settle();
		} while (background.runAll() > 0);
		return shadowOf(app).getNextStartedActivity();
	}

	private static int printed;

	private static void print(String title) {
		System.out.println("== engine stand-in received (" + title + "):");
		java.util.List<EngineRecord.Call> calls = EngineRecord.calls();
		for (; printed < calls.size(); printed++) {
			System.out.println("  " + calls.get(printed));
		}
	}

	private static void screenshot(Activity activity, String path) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("== screen saved as " + path);
	}
}
