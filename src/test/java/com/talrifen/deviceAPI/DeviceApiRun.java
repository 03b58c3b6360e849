package com.talrifen.deviceAPI;

import static org.junit.Assert.fail;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.engine.EngineRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test support: the running app, and the engine's part in device API calls: it calls the
 * helper's private execDeviceAPI and execBrowser, as it does through JNI, and reads the replies
 * from the engine record. AsyncTask work runs on the test thread when settle() is called.
 */
public final class DeviceApiRun {

	private static final PausedExecutorService background = new PausedExecutorService();

	private DeviceApiRun() {
	}

	/** Resets the singletons and starts TalrifenActivity; the record then holds only what follows. */
	public static TalrifenActivity start() {
		Singletons.reset();
		ShadowPausedAsyncTask.overrideExecutor(background);
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		settle();
		EngineRecord.clear();
		return activity;
	}

	public static void exec(String id, String div, String method, String params) {
		call("execDeviceAPI", "{\"id\":\"" + id + "\",\"div\":\"" + div + "\",\"method\":\"" + method + "\""
				+ (params == null ? "" : ",\"params\":" + params) + "}");
		settle();
	}

	public static void execBrowser(String url) {
		call("execBrowser", url);
		settle();
	}

	/** Runs what the loopers and the AsyncTask executor hold until all are idle. */
	public static void settle() {
		do {
			EngineRecord.settle();
		} while (background.runAll() > 0);
	}

	private static void call(String name, String argument) {
		try {
			Method method = TalrifenAppHelper.class.getDeclaredMethod(name, String.class);
			method.setAccessible(true);
			method.invoke(TalrifenAppHelper.getInstance(), argument);
		} catch (InvocationTargetException e) {
			throw new AssertionError(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The first reply of that event to that object after the first skip ones, waited for up to 10 s. */
	public static String await(String objectId, String event, int skip) {
		for (int i = 0; i < 200; i++) {
			settle();
			int seen = 0;
			for (EngineRecord.Call call : EngineRecord.all("SendDeviceEvent")) {
				if (call.arg(0).equals(objectId) && call.arg(1).equals(event) && seen++ == skip) {
					return (String) call.arg(2);
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("no " + event + " for " + objectId + " in " + EngineRecord.calls());
		return null;
	}

	public static String await(String objectId, String event) {
		return await(objectId, event, 0);
	}
}
