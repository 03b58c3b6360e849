/*
 * Stand-in for the native engine (libtalrifen17): the element-tree natives of
 * util/TalrifenElementUtils. There is no element tree here: each call is recorded and answered
 * with plain values (no element, empty bounds, scale 1, the window's bitmap the size of the
 * screen, left as it is, the default web view scale). The element under a point is
 * elementAtPoint, no element (0) unless a run or test sets it.
 */
package com.talrifen.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.talrifen.engine.EngineRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TalrifenElementUtils.class)
public class ShadowTalrifenElementUtils {

	public static long elementAtPoint;

	@Implementation
	protected static long getFocusedElementHandle(long windowHandle) {
		EngineRecord.record("getFocusedElementHandle", windowHandle);
		return 0;
	}

	@Implementation
	protected static Rect getRect(long elementHandle) {
		EngineRecord.record("getRect", elementHandle);
		return new Rect();
	}

	@Implementation
	protected static Rect getRealBoundRect(long elementHandle) {
		EngineRecord.record("getRealBoundRect", elementHandle);
		return new Rect();
	}

	@Implementation
	protected static long hitTest(long windowHandle, Point point) {
		EngineRecord.record("hitTest", windowHandle, point);
		return elementAtPoint;
	}

	@Implementation
	protected static long nativeGetWrapperHandleFromControlNode(long controlHandle) {
		EngineRecord.record("nativeGetWrapperHandleFromControlNode", controlHandle);
		return 0;
	}

	@Implementation
	protected static double getNativeWindowScaleX() {
		EngineRecord.record("getNativeWindowScaleX");
		return 1.0;
	}

	@Implementation
	protected static Point getWindowBitmapSize(long windowHandle) {
		EngineRecord.record("getWindowBitmapSize", windowHandle);
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	@Implementation
	protected static Bitmap copyWindowBitmap(long windowHandle, Bitmap dst) {
		EngineRecord.record("copyWindowBitmap", windowHandle, dst);
		return dst;
	}

	@Implementation
	protected static int getScale(long elementHandle) {
		EngineRecord.record("getScale", elementHandle);
		return 0;
	}
}
