/*
 * Stand-in for the native engine (libtalrifen17): the natives declared in TalrifenAppHelper.
 * It loads no library, records each call and plays the engine's part in start-up and shutdown:
 * nativeStartupPlatform starts the platform thread (a Looper thread, as the engine's own), which
 * calls onStarted; initialize, load, release and shutdown answer with onInitialized, onLoaded,
 * onStopped and onDestroyed, and nativeExit ends the platform thread. Runs and tests wait for
 * both loopers with EngineRecord.settle().
 */
package com.talrifen;

import android.content.Context;
import android.content.res.AssetManager;

import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ThreadUtils;
import com.talrifen.view.TalrifenLayout;

import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TalrifenAppHelper.class)
public class ShadowTalrifenAppHelper {

	@RealObject
	private TalrifenAppHelper helper;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void nativeSetupJNIHelper(Class<TalrifenAppHelper> klass, Class<TalrifenActivity> activityklass,
			Class<TalrifenLayout> layoutklass, Class<Context> contextKklass, Context context) {
		EngineRecord.record("nativeSetupJNIHelper", klass, activityklass, layoutklass, contextKklass, context);
	}

	@Implementation
	protected void nativeSetupAssetManager(AssetManager assetManager) {
		EngineRecord.record("nativeSetupAssetManager", assetManager);
	}

	@Implementation
	protected void nativeSetupActivity(TalrifenActivity activity) {
		EngineRecord.record("nativeSetupActivity", activity);
	}

	@Implementation
	protected void nativeStartupPlatform(boolean isMainThread) {
		EngineRecord.record("nativeStartupPlatform", isMainThread);
		if (isMainThread) {
			ThreadUtils.preparePlatformThread();
			return;
		}
		final CountDownLatch prepared = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				ThreadUtils.preparePlatformThread();
				prepared.countDown();
				helper.onStarted();
				ThreadUtils.loopPlatformThread();
			}
		}, "platform").start();
		try {
			prepared.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected void nativeInitializeApplication(String parameters) {
		EngineRecord.record("nativeInitializeApplication", parameters);
		helper.onInitialized();
	}

	@Implementation
	protected void nativeLoadApplication() {
		EngineRecord.record("nativeLoadApplication");
		helper.onLoaded();
	}

	@Implementation
	protected void nativeLoadApplication2(String key, String adlUrl, String projectPath) {
		EngineRecord.record("nativeLoadApplication2", key, adlUrl, projectPath);
		helper.onLoaded();
	}

	@Implementation
	protected void nativeSetDeployUpdateType(String type) {
		EngineRecord.record("nativeSetDeployUpdateType", type);
	}

	@Implementation
	protected void nativeSetLicenseDomainURL(String url) {
		EngineRecord.record("nativeSetLicenseDomainURL", url);
	}

	@Implementation
	protected void nativeReleasePlatform() {
		EngineRecord.record("nativeReleasePlatform");
		helper.onStopped();
	}

	@Implementation
	protected void nativeShutdownPlatform() {
		EngineRecord.record("nativeShutdownPlatform");
		helper.onDestroyed();
	}

	@Implementation
	protected void nativeExit() {
		EngineRecord.record("nativeExit");
		ThreadUtils.quitPlatformThread();
	}
}
