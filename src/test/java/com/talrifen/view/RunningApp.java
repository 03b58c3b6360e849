package com.talrifen.view;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ResourceUtils;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: the app started as the launcher starts it, and its main window created as the
 * engine creates it (handle 1, its own parent), with the engine record then cleared.
 */
public final class RunningApp {
	public final ActivityController<TalrifenActivity> controller;
	public final TalrifenActivity activity;
	public final TalrifenLayout layout;
	public final TalrifenView main;

	public RunningApp() throws TalrifenWindowException {
		Singletons.reset();
		controller = Robolectric.buildActivity(TalrifenActivity.class).setup();
		activity = controller.get();
		EngineRecord.settle();
		layout = (TalrifenLayout) activity.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		main = layout.createPlatformView(1, 1, new Rect(0, 0, layout.getWidth(), layout.getHeight()), true);
		EngineRecord.settle();
		EngineRecord.clear();
	}

	/** Lets the given time pass on the main looper's clock, then settles both loopers. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		EngineRecord.settle();
	}

	public static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}
}
