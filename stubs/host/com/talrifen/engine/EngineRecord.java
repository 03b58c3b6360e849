/*
 * Stand-in for the native engine (libtalrifen17), part 1: what it received. The engine cannot be
 * had here; the Robolectric shadows beside this file take its place and record each call, in
 * order, with its arguments, where a run or a test reads them.
 */
package com.talrifen.engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.talrifen.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EngineRecord {

	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		public Object arg(int index) {
			return args[index];
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();
	/** XPush connection state by handle. */
	private static final Map<Long, Boolean> xpushConnected = new HashMap<Long, Boolean>();

	private EngineRecord() {
	}

	public static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	public static synchronized List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Call call : calls) {
			names.add(call.name);
		}
		return names;
	}

	/** The last call of that name, or null. */
	public static synchronized Call last(String name) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).name.equals(name)) {
				return calls.get(i);
			}
		}
		return null;
	}

	/** Every call of that name, in order. */
	public static synchronized List<Call> all(String name) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	public static synchronized void clear() {
		calls.clear();
		xpushConnected.clear();
	}

	/**
	 * Runs what the main looper and the platform thread have queued until both are idle, the
	 * clock left as it is.
	 */
	public static void settle() {
		for (int i = 0; i < 100; i++) {
			Handler platform = ThreadUtils.platformHandler;
			boolean platformIdle = true;
			if (platform != null && platform.getLooper() != Looper.getMainLooper()
					&& platform.getLooper().getThread().isAlive()) {
				shadowOf(platform.getLooper()).idle();
				platformIdle = shadowOf(platform.getLooper()).isIdle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (platformIdle && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
	}

	static synchronized boolean isConnected(long handle) {
		Boolean connected = xpushConnected.get(handle);
		return connected != null && connected;
	}

	static synchronized void setConnected(long handle, boolean connected) {
		xpushConnected.put(handle, connected);
	}
}
