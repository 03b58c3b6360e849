package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Element and window geometry from the engine's element tree. The engine library serves these
 * natives.
 */
public class TalrifenElementUtils {

	/** The element that has the input focus in the window, 0 for none. */
	public static native long getFocusedElementHandle(long windowHandle);

	/** The element's bounds in its window. */
	public static native Rect getRect(long elementHandle);

	/** The element's bounds on the screen, or null. */
	public static native Rect getRealBoundRect(long elementHandle);

	/** The element under the point, 0 for none. */
	public static native long hitTest(long windowHandle, Point point);

	/** The wrapper element of a control node, 0 for none. */
	public static native long nativeGetWrapperHandleFromControlNode(long controlHandle);

	/** The window's horizontal scale. */
	public static native double getNativeWindowScaleX();

	/** The size of the window's bitmap, or null. */
	public static native Point getWindowBitmapSize(long windowHandle);

	/** Copies the window's pixels into dst; null on failure. */
	public static native Bitmap copyWindowBitmap(long windowHandle, Bitmap dst);

	/** The initial scale, in percent, of a web view of the element (0 for the default). */
	public static native int getScale(long elementHandle);
}
