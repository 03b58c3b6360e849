/*
 * Stand-in for the native engine (libtalrifen17): the natives declared in view/TalrifenView.
 * Each call is recorded; the engine draws nothing. The prevent flags are the engine's answers,
 * false unless a run or test sets them.
 */
package com.talrifen.view;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.talrifen.engine.EngineRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TalrifenView.class)
public class ShadowTalrifenView extends ShadowViewGroup {

	public static boolean preventClipboard;
	public static boolean preventScreenshot;
	public static boolean preventCache;
	public static boolean preventCookie;

	@Implementation
	protected void sendMotionEvent(MotionEvent ev) {
		EngineRecord.record("sendMotionEvent", MotionEvent.obtain(ev));
	}

	@Implementation
	protected void sendGestureEvent(MotionEvent ev, int gesturetype) {
		EngineRecord.record("sendGestureEvent", MotionEvent.obtain(ev), gesturetype);
	}

	@Implementation
	protected void sendKeyEvent(KeyEvent ev) {
		EngineRecord.record("sendKeyEvent", ev);
	}

	@Implementation
	protected void sendViewSize(int width, int height) {
		EngineRecord.record("sendViewSize", width, height);
	}

	@Implementation
	protected void sendOnCommand(int nAction, long lParam) {
		EngineRecord.record("sendOnCommand", nAction, lParam);
	}

	@Implementation
	protected void sendKeypadEvent(int nMessage, int nParam1, long nParam2, KeyEvent keyEvent) {
		EngineRecord.record("sendKeypadEvent", nMessage, nParam1, nParam2, keyEvent);
	}

	@Implementation
	protected void updateKeyState(KeyEvent keyEvent) {
		EngineRecord.record("updateKeyState", keyEvent);
	}

	@Implementation
	protected void paintWindow(Surface surface, Rect rect) {
		EngineRecord.record("paintWindow", surface, rect);
	}

	@Implementation
	protected void sendFocusEvent(int focustype, MotionEvent ev, long windowhandle) {
		EngineRecord.record("sendFocusEvent", focustype, ev, windowhandle);
	}

	@Implementation
	protected void sendOnPaint(long handle) {
		EngineRecord.record("sendOnPaint", handle);
	}

	@Implementation
	protected void accessibilityTouchMove(MotionEvent ev) {
		EngineRecord.record("accessibilityTouchMove", ev);
	}

	@Implementation
	protected void nativeDrawWindow(Rect rect) {
		EngineRecord.record("nativeDrawWindow", rect);
	}

	@Implementation
	protected void sendSelectionHandleCenterDragging(boolean pressed) {
		EngineRecord.record("sendSelectionHandleCenterDragging", pressed);
	}

	@Implementation
	protected void sendSelectionHandleMovedPos(int x, int y, int handleType) {
		EngineRecord.record("sendSelectionHandleMovedPos", x, y, handleType);
	}

	@Implementation
	protected void nativeSetSurface(Surface surface) {
		EngineRecord.record("nativeSetSurface", surface);
	}

	@Implementation
	protected void nativeCancelSelectionText() {
		EngineRecord.record("nativeCancelSelectionText");
	}

	@Implementation
	protected void nativeAccessibilityGesture(int talkbackGestureNumber) {
		EngineRecord.record("nativeAccessibilityGesture", talkbackGestureNumber);
	}

	@Implementation
	protected void nativeAccessibilityHover(long handle, Point touchLocation) {
		EngineRecord.record("nativeAccessibilityHover", handle, touchLocation);
	}

	@Implementation
	protected void nativeResetScroll(String focusVid) {
		EngineRecord.record("nativeResetScroll", focusVid);
	}

	@Implementation
	protected boolean nativeIsPreventClipboard() {
		EngineRecord.record("nativeIsPreventClipboard");
		return preventClipboard;
	}

	@Implementation
	protected boolean nativeIsPreventScreenshot() {
		EngineRecord.record("nativeIsPreventScreenshot");
		return preventScreenshot;
	}

	@Implementation
	protected boolean nativeIsPreventCache() {
		EngineRecord.record("nativeIsPreventCache");
		return preventCache;
	}

	@Implementation
	protected boolean nativeIsPreventCookie() {
		EngineRecord.record("nativeIsPreventCookie");
		return preventCookie;
	}
}
