/*
 * The calls a native window must answer, addressed through its handle. TalrifenWindowManager keys
 * its windows by getHandle, calls setFocus as input focus moves between them and
 * setAccessibilityFocus as accessibility focus moves.
 */
package com.talrifen.view;

import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * A native window that the engine addresses by its handle. Every implementer is a View.
 */
public interface TalrifenWindow {

	long getHandle();

	void setup(long handle, long parentHandle);

	void resize(Rect rect) throws TalrifenWindowException;

	void setAccessibilityFocus(boolean focus);

	void imeAction(int nMessage, int wParam, long lParam);

	void clipboardAction(int cmd, long lParam);

	/**
	 * ev is null when focus comes from a window being created rather than from a touch.
	 */
	void setFocus(boolean focus, MotionEvent ev);

	/**
	 * childHandle names the child window whose focus change is being reported.
	 */
	void childToParentNotify(boolean childFocused, MotionEvent ev, long childHandle);

	int getMapViewMode() throws TalrifenWindowException;

	int getMapZoomLevel() throws TalrifenWindowException;

	boolean isMapShowZoom() throws TalrifenWindowException;

	boolean isMapShowNavigator() throws TalrifenWindowException;

	boolean isMapShowCompass() throws TalrifenWindowException;

	void setCenterLocation(int lat, int lon) throws TalrifenWindowException;

	int[] getCenterLocation() throws TalrifenWindowException;
}
