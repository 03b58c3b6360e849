/*
 * Static helpers that route Runnables onto two looper threads: the UI thread, which defaults to
 * the main looper, and a "platform" thread that a caller sets up itself. Each runOn method runs
 * the work inline when already on the target thread, and otherwise posts it to that thread's
 * Handler and returns at once. The platform thread needs preparePlatformThread and then
 * loopPlatformThread on the same thread, and quitPlatformThread ends that loop. UiTask wraps a
 * three-step delegate.
 */
package com.talrifen.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class ThreadUtils {

	protected ThreadUtils() {
	}

	private final static String LOG_TAG = "ThreadUtils";
	public static class UiTaskException extends Exception {

		public UiTaskException() {
			super();
		}

		public UiTaskException(String detailMessage) {
			super(detailMessage);
		}

		public UiTaskException(Throwable throwable) {
			super(throwable);
		}

		public UiTaskException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

	}

	/**
	 * begin returns whether the excute step is dispatched to the UI thread, and UiTask ignores the
	 * boolean returned by end.
	 */
	public interface UiTaskDelegate {
		public boolean begin(UiTask task) throws UiTaskException;

		public void excute(UiTask task) throws UiTaskException;

		public boolean end(UiTask task) throws UiTaskException;
	}

	public static class UiTask implements Runnable {

		protected UiTaskDelegate delegate;

		public UiTaskDelegate getDelegate() {
			return this.delegate;
		}

		public void setDelegate(UiTaskDelegate delegate) {
			this.delegate = delegate;
		}

		/**
		 * end() is in the finally block, so it runs whether begin() returns true, false or throws;
		 * an exception from begin() or the run reaches the caller as a UiTaskException.
		 * Off the UI thread the task is only queued, so end() can run before delegate.excute().
		 */
		public void excute() throws UiTaskException {
			try {
				if(delegate.begin(this)) {
					runOnUiThread(this);
				}
			}
			catch(Exception e) {
				throw new UiTaskException(e);
			}
			finally {
				delegate.end(this);			
			}
		}

		/**
		 * A failure in delegate.excute is logged and dropped here, because a posted Runnable has
		 * no caller to rethrow to; with no delegate nothing runs.
		 */
		@Override
		public void run() {
			if(delegate != null) {
				try {
					delegate.excute(this);
				} catch (UiTaskException e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "UiTask excute error", e);
				}
			}
		}

	}

	/**
	 * Set when the class loads to the main looper's thread and handler, and kept until setUiThread
	 * replaces them.
	 */
	public static Thread uiThread = Looper.getMainLooper().getThread();
	public static Handler uiHandler = new Handler(Looper.getMainLooper());

	public static Thread platformThread = null;
	public static Handler platformHandler = null;

	public static void setUiThread(Thread thread, Handler handler) {
		uiThread = thread;
		uiHandler = handler;
	}
	public static Thread getUiThread() {
		return uiThread;
	}

	public static boolean isUiThread() {
		return (Thread.currentThread().getId() == getUiThread().getId());
	}

	public static void postToUiThread(Runnable runnable) {
		uiHandler.post(runnable);
	}

	public static void postToUiThread(Runnable runnable, long delayMillis) {
		uiHandler.postDelayed(runnable, delayMillis);
	}

	public static void runOnUiThread(Runnable runnable) {
		if(isUiThread()) {
			runnable.run();
		}
		else {
			postToUiThread(runnable);
		}
	}

	/**
	 * Reuses the calling thread's looper or creates one, then records this thread as the platform
	 * thread, with a handler on that looper.
	 */
	public static void preparePlatformThread() {
		Looper looper = Looper.myLooper();
		if(looper == null) {
			Looper.prepare();
			looper = Looper.myLooper();
		}

		platformThread = Thread.currentThread();
		platformHandler = new Handler(looper);
	}

	public static Thread getPlatformThread() {
		return platformThread;
	}

	/**
	 * Looper.loop serves the calling thread's looper and blocks until it is quit, so call it on
	 * the thread that ran preparePlatformThread.
	 */
	public static void loopPlatformThread() {
		platformHandler.getLooper();
		Looper.loop();
	}

	/**
	 * Before API 18 only quit exists, and it drops every pending message; quitSafely still
	 * delivers messages already due and drops only later ones.
	 */
	public static void quitPlatformThread() {
		Looper looper = platformHandler.getLooper();
		if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.JELLY_BEAN_MR2) {
			looper.quit();
		}
		else {
			looper.quitSafely();
		}
	}

	public static boolean isPlatformThread() {
		return (Thread.currentThread().getId() == getPlatformThread().getId());
	}

	/**
	 * Before preparePlatformThread has run, the runnable is silently dropped.
	 */
	public static void postToPlatformThread(Runnable runnable) {
		if(platformThread != null) {		
			platformHandler.post(runnable);
		}
	}

	public static void postToPlatformThread(Runnable runnable, long delayMillis) {
		platformHandler.postDelayed(runnable, delayMillis);
	}

	public static void runOnPlatformThread(Runnable runnable) {
		if(isPlatformThread()) {
			runnable.run();
		}
		else {
			postToPlatformThread(runnable);
		}
	}

    /**
     * An interrupt ends the sleep early and is only printed, so the caller sees a normal return.
     */
    public static void sleep(int time) {
	    try {
	        Thread.sleep(time);
	    } catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
