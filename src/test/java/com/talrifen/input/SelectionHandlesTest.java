/*
 * Drives the caret and selection handles of a RunningApp's main view through caretInfoNotification
 * and selectionInfoNotification. It then reads each handle's visibility and FrameLayout margins,
 * and dispatches touches to check the drag calls recorded in EngineRecord. idle(0) runs posted
 * work, so visibility and layout changes are applied before each assertion. Both tests also scroll
 * the renderer and hide and re-show the handles, which must then sit at the notified position less
 * the scroll. hideSelectionHandles must make them GONE.
 */
package com.talrifen.input;

import static com.talrifen.view.RunningApp.idle;
import static com.talrifen.view.RunningApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talrifen.engine.EngineRecord;
import com.talrifen.view.RunningApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class SelectionHandlesTest {

	private RunningApp app;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
	}

	private static int leftMargin(ImageView handle) {
		// The cast relies on the handles being children of a FrameLayout; other layout params
		// would throw ClassCastException here.
		return ((FrameLayout.LayoutParams) handle.getLayoutParams()).leftMargin;
	}

	private static int topMargin(ImageView handle) {
		return ((FrameLayout.LayoutParams) handle.getLayoutParams()).topMargin;
	}

	@Test
	public void caretShowsTheCenterHandleWhileTheKeypadIsUp() {
		ImageView center = app.main.getSelectionHandleCenter();
		app.main.showSoftInputKeypad(true, 0, 0);
		app.main.caretInfoNotification(50, 60, 20, false);
		idle(0);
		// The keypad was asked to show, but the display height is unchanged, and in that case the
		// center handle stays GONE.
		assertEquals(View.GONE, center.getVisibility());

		// Android's part: the soft keypad covers the lower 300 px of the display
		Display display = ShadowDisplay.getDefaultDisplay();
		// Cutting 300 px off the default display's height is how the test makes the keypad take
		// part of the screen, after which the same notification shows the handle.
		shadowOf(display).setHeight(display.getHeight() - 300);
		app.main.caretInfoNotification(50, 60, 20, false);
		idle(0);
		assertEquals(View.VISIBLE, center.getVisibility());
		int halfWidth = center.getDrawable().getIntrinsicWidth() / 2;
		// The center handle is centred on the caret's x, 50 less half the drawable width, with its
		// top at the caret's y of 60.
		assertEquals(50 - halfWidth, leftMargin(center));
		assertEquals(60, topMargin(center));

		EngineRecord.clear();
		// ACTION_DOWN starts a drag, recorded as sendSelectionHandleCenterDragging(true); the
		// ACTION_UP below ends it with false.
		center.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 55, 80));
		assertEquals(true, EngineRecord.last("sendSelectionHandleCenterDragging").arg(0));
		center.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 90, 82));
		EngineRecord.Call moved = EngineRecord.last("sendSelectionHandleMovedPos");
		assertEquals(90, moved.arg(0));
		// The touch moved only 2 px down, less than one 20 px caret line, so y is not snapped by
		// whole lines and is reported as 50, the caret's 60 less 10; x is the touch x of 90.
		assertEquals(60 - 10, moved.arg(1));
		// The third argument names the handle: 0 for the center handle here, 1 for the left and 2
		// for the right in the next test.
		assertEquals(0, moved.arg(2));
		center.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 90, 82));
		assertEquals(false, EngineRecord.last("sendSelectionHandleCenterDragging").arg(0));

		// hidden and shown again, the scrolled handle stays where it was placed
		app.main.getRenderer().scrollTo(0, 30);
		app.main.caretInfoNotification(50, 60, 20, false);
		app.main.getSelectionHandles().setVisibilitySelectionHandleCenter(false);
		app.main.getSelectionHandles().setVisibilitySelectionHandleCenter(true);
		idle(0);
		assertEquals(View.VISIBLE, center.getVisibility());
		assertEquals(50 - halfWidth, leftMargin(center));
		// The scroll is vertical only, so the left margin is unchanged and the top moves up by the
		// 30 px scrolled.
		assertEquals(60 - 30, topMargin(center));

		app.main.hideSelectionHandles(0);
		idle(0);
		assertEquals(View.GONE, center.getVisibility());
	}

	@Test
	public void selectionShowsAndDragsTheLeftAndRightHandles() {
		ImageView left = app.main.getSelectionHandleLeft();
		ImageView right = app.main.getSelectionHandleRight();
		// A quarter of the center handle's drawable width is the unit for offsetting the left and
		// right handles.
		int quarter = app.main.getSelectionHandleCenter().getDrawable().getIntrinsicWidth() / 4;
		app.main.selectionInfoNotification(40, 100, 200, 140, 20, true);
		idle(0);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		// The left handle sits three quarters of that width left of the start x of 40, and the
		// right handle one quarter left of the end x of 200, with its top at the end y of 140.
		assertEquals(40 - quarter * 3, leftMargin(left));
		assertEquals(200 - quarter, leftMargin(right));
		assertEquals(140, topMargin(right));

		// a multiline drag snaps to whole caret lines: 45 px down is two lines of 20
		EngineRecord.clear();
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 40, 110));
		// Trace: down at y 110 and move to y 155 is 45 px, which is two whole 20 px lines or 40
		// px, so y is 100 + 40 - 10 = 130; x is the touch's 60 plus a quarter.
		left.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 155));
		EngineRecord.Call moved = EngineRecord.last("sendSelectionHandleMovedPos");
		assertEquals(60 + quarter, moved.arg(0));
		assertEquals(100 + 40 - 10, moved.arg(1));
		assertEquals(1, moved.arg(2));
		right.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
		right.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 210, 150));
		assertEquals(2, EngineRecord.last("sendSelectionHandleMovedPos").arg(2));
		// For the right handle, x is the touch's 210 less a quarter, the opposite sign to the left
		// handle.
		assertEquals(210 - quarter, EngineRecord.last("sendSelectionHandleMovedPos").arg(0));

		app.main.getRenderer().scrollTo(0, 30);
		app.main.selectionInfoNotification(40, 100, 200, 140, 20, true);
		SelectionHandles handles = app.main.getSelectionHandles();
		handles.setVisibilitySelectionHandleLeft(false);
		handles.setVisibilitySelectionHandleRight(false);
		handles.setVisibilitySelectionHandleLeft(true);
		handles.setVisibilitySelectionHandleRight(true);
		idle(0);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(40 - quarter * 3, leftMargin(left));
		assertEquals(100 - 30, topMargin(left));
		assertEquals(200 - quarter, leftMargin(right));
		assertEquals(140 - 30, topMargin(right));

		// Besides hiding both handles, this call leaves the handles disabled, as the last
		// assertion checks.
		app.main.hideSelectionHandles(3);
		idle(0);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		assertTrue(!app.main.getSelectionHandles().isEnabledSelectionHandle());
	}
}
