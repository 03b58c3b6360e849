/*
 * Process-wide registry of native windows by handle, with a single input-focus owner.
 * createInstance must run before getInstance returns anything but null. addWindow and removeWindow
 * keep the map and the focus consistent, updateFocus moves input focus, and
 * requestAccessibilityFocus tells every window whether it holds accessibility focus. Window
 * callbacks run outside the lock.
 */
package com.talrifen.view;

import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the engine's native windows by handle, and moves input and accessibility focus between
 * them.
 */
public class TalrifenWindowManager {

	private static TalrifenWindowManager INSTANCE;

	/**
	 * Insertion order is kept, so windows are visited in the order they were added; re-adding a
	 * handle replaces the window but keeps its place.
	 */
	private final Map<Long, TalrifenWindow> windows = new LinkedHashMap<Long, TalrifenWindow>();
	private TalrifenWindow focusedWindow;

	private TalrifenWindowManager() {
	}

	public static synchronized TalrifenWindowManager createInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenWindowManager();
		}
		return INSTANCE;
	}

	public static synchronized TalrifenWindowManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addWindow(TalrifenWindow window) {
		windows.put(window.getHandle(), window);
	}

	public synchronized void removeWindow(long handle) {
		TalrifenWindow window = windows.remove(handle);
		// Focus is cleared only when the window removed is the focused one, so a later updateFocus
		// does not call setFocus(false) on a window that is gone.
		if (window != null && window == focusedWindow) {
			focusedWindow = null;
		}
	}

	public synchronized TalrifenWindow getWindow(long handle) {
		return windows.get(handle);
	}

	public synchronized TalrifenWindow getFocusedWindow() {
		return focusedWindow;
	}

	/**
	 * A window that is touched, or created (null event), takes the focus: the window that had it
	 * loses it first.
	 */
	public void updateFocus(TalrifenWindow window, MotionEvent ev) {
		TalrifenWindow previous;
		synchronized (this) {
			previous = focusedWindow;
			// Touching the focused window again changes nothing, but a null event still resends
			// setFocus(true) to it.
			if (previous == window && ev != null) {
				return;
			}
			focusedWindow = window;
		}
		// setFocus runs after the lock is released, so a window that calls back into the manager
		// cannot deadlock it.
		if (previous != null && previous != window) {
			previous.setFocus(false, ev);
		}
		window.setFocus(true, ev);
	}

	public void requestAccessibilityFocus(long handle) {
		TalrifenWindow[] all;
		synchronized (this) {
			// The snapshot lets the callbacks run unlocked, and windows added or removed meanwhile
			// cannot break the loop.
			all = windows.values().toArray(new TalrifenWindow[0]);
		}
		for (TalrifenWindow window : all) {
			// Every window is told, and only the one whose handle matches gets true.
			window.setAccessibilityFocus(window.getHandle() == handle);
		}
	}
}
