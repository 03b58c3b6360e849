/*
 * Checks the windows that the layout creates for engine handles, and how focus, surface, touch,
 * key and snapshot events reach the engine, read back from EngineRecord. Each test starts from
 * RunningApp, where the main window has handle 1 and fills the layout. tap sends a down and an up
 * through the activity's decor view, so the event passes the whole view tree before a window gets
 * it. lastArgs returns the newest call of a name, and if there is none it fails with the names
 * that were recorded. ShadowTalrifenView.preventScreenshot is set back to false after each test
 * because the snapshot test sets it.
 */
package com.talrifen.view;

import static com.talrifen.view.RunningApp.idle;
import static com.talrifen.view.RunningApp.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.talrifen.engine.EngineRecord;
import com.talrifen.plugin.TalrifenPluginView;
import com.talrifen.util.TalrifenElementUtils;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TalrifenWindowTest {

	private RunningApp app;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
	}

	@After
	public void engineAnswers() {
		ShadowTalrifenView.preventScreenshot = false;
	}

	private void tap(float x, float y) {
		View decor = app.activity.getWindow().getDecorView();
		decor.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		decor.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
		idle(0);
	}

	private static Object[] lastArgs(String name) {
		EngineRecord.Call call = EngineRecord.last(name);
		// Listing every recorded call name in the message shows which engine calls did happen when
		// the expected one is missing.
		assertNotNull(name + " in " + EngineRecord.names(), call);
		return call.args;
	}

	@Test
	public void windowsAreCreatedPlacedAndRemovedByHandle() throws Exception {
		// Handle 2 is its own parent, like the main window. Created with false as the last
		// argument, it starts INVISIBLE, yet it is already registered by handle and attached to
		// the layout.
		TalrifenView window = app.layout.createPlatformView(2, 2, new Rect(10, 20, 110, 220), false);
		assertSame(window, TalrifenWindowManager.getInstance().getWindow(2));
		assertSame(app.layout, window.getParent());
		assertEquals(View.INVISIBLE, window.getVisibility());

		window.setVisibility(true);
		idle(0);
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(new Rect(10, 20, 110, 220), window.getRect());
		// The width sent once the window shows comes from its rect: 110 - 10 = 100.
		assertEquals(100, lastArgs("sendViewSize")[0]);

		app.layout.updateChildPosition(window, new Rect(50, 60, 250, 360));
		idle(0);
		assertEquals(new Rect(50, 60, 250, 360), window.getRect());
		assertEquals(new Rect(50, 60, 250, 360), window.getScreenRect());
		// After the move to (50,60,250,360), the sent width is 250 - 50 = 200, and both getRect
		// and getScreenRect report the new rect.
		assertEquals(200, lastArgs("sendViewSize")[0]);

		// destroyView detaches the window and drops handle 2 from the window manager, so a lookup
		// by that handle gives null.
		app.layout.destroyView(window);
		assertNull(window.getParent());
		assertNull(TalrifenWindowManager.getInstance().getWindow(2));

		// the removed window no longer follows TalkBack being turned on; the main one does
		AccessibilityManager manager = (AccessibilityManager) app.activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The sequence ends with touch exploration going from off to on while accessibility is
		// enabled. Afterwards the removed window's surface has no helper, and the main window's
		// surface has one.
		shadowOf(manager).setTouchExplorationEnabled(true);
		shadowOf(manager).setEnabled(true);
		shadowOf(manager).setTouchExplorationEnabled(false);
		shadowOf(manager).setTouchExplorationEnabled(true);
		idle(0);
		assertNull(((TalrifenView.TalrifenSurfaceView) window.getRenderer().getSurfaceView()).getAccessibilityHelper());
		assertNotNull(((TalrifenView.TalrifenSurfaceView) app.main.getRenderer().getSurfaceView()).getAccessibilityHelper());
	}

	@Test
	public void focusMovesBetweenWindowsAndReachesTheEngine() throws Exception {
		TalrifenView second = app.layout.createPlatformView(2, 2, new Rect(10, 20, 110, 220), false);
		second.setVisibility(true);
		idle(0);

		// (300,400) lies outside window 2's rect (10,20)-(110,220), so the tap lands on the main
		// window. The focus event names handle 1 in its third argument.
		tap(300, 400);
		assertEquals(43523, lastArgs("sendFocusEvent")[0]);
		assertEquals(1L, lastArgs("sendFocusEvent")[2]);
		assertTrue(app.main.hasFocus());

		EngineRecord.clear();
		// (60,120) lies inside window 2's rect, so focus moves there. Exactly one focus event is
		// sent, naming handle 2, and the window manager reports window 2 as focused.
		tap(60, 120);
		assertEquals(1, EngineRecord.all("sendFocusEvent").size());
		assertEquals(2L, lastArgs("sendFocusEvent")[2]);
		assertTrue(second.hasFocus());
		assertFalse(app.main.hasFocus());
		assertSame(second, TalrifenWindowManager.getInstance().getFocusedWindow());

		// a plugin view in the main window: its focus reaches the engine through its parent
		TalrifenPluginView plugin = app.layout.createPluginView("TalrifenWebView", 55, 1, new Rect(0, 300, 100, 400), app.main);
		assertSame(app.main, ((View) plugin).getParent());
		assertSame(plugin, TalrifenWindowManager.getInstance().getWindow(55));
		EngineRecord.clear();
		((View) plugin).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertEquals(43524, lastArgs("sendFocusEvent")[0]);
		assertEquals(55L, lastArgs("sendFocusEvent")[2]);
	}

	@Test
	public void surfaceAndSizeReachTheEngineAndResumeRedraws() throws Exception {
		final Surface surface = new Surface(new SurfaceTexture(false));
		// The proxy answers every SurfaceHolder method with the same surface, so whatever the
		// renderer asks the holder for, it gets that surface.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> surface);
		TalrifenView.TalrifenRenderer renderer = app.main.getRenderer();

		// surfaceChanged hands the surface to the engine, and settle lets the engine side run
		// before the record is read. surfaceDestroyed then sends null in its place.
		renderer.surfaceChanged(holder, 0, 320, 470);
		EngineRecord.settle();
		assertSame(surface, lastArgs("nativeSetSurface")[0]);
		renderer.surfaceRedrawNeeded(holder);
		EngineRecord.settle();
		assertNotNull(EngineRecord.last("nativeDrawWindow"));
		renderer.surfaceDestroyed(holder);
		EngineRecord.settle();
		assertNull(lastArgs("nativeSetSurface")[0]);

		// Laying out the surface view at 200 by 300 sends that size at once, without any idling.
		renderer.getSurfaceView().layout(0, 0, 200, 300);
		assertEquals(200, lastArgs("sendViewSize")[0]);
		assertEquals(300, lastArgs("sendViewSize")[1]);

		EngineRecord.clear();
		// Pausing and resuming must send resumePlatform, and a draw only after it, as the index
		// comparison on the recorded names checks.
		app.controller.pause().resume();
		EngineRecord.settle();
		int resumed = EngineRecord.names().indexOf("resumePlatform");
		assertTrue(EngineRecord.names().toString(), resumed >= 0 && EngineRecord.names().indexOf("nativeDrawWindow") > resumed);
	}

	@Test
	public void touchesAndGesturesReachTheEngine() {
		View surface = app.main.getRenderer().getSurfaceView();
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 40));
		assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) lastArgs("sendMotionEvent")[0]).getAction());
		// Holding the down past the long-press timeout plus 50 ms makes a gesture event follow it.
		// The up is still sent as a plain motion event.
		idle(ViewConfiguration.getLongPressTimeout() + 50);
		assertEquals(4354, lastArgs("sendGestureEvent")[1]);
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));
		assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) lastArgs("sendMotionEvent")[0]).getAction());

		// The 1000 ms let the long press end first. The two taps are each held 20 ms, with the
		// second down 80 ms after the first, which is well within the platform's double-tap
		// timeout, so a different gesture code is sent.
		idle(1000);
		EngineRecord.clear();
		for (int i = 0; i < 2; i++) {
			surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 40));
			idle(20);
			surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));
			idle(60);
		}
		assertEquals(4353, lastArgs("sendGestureEvent")[1]);

		MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
		mouse.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = 7;
		at.y = 8;
		// A mouse hover is built by hand with one pointer of tool type mouse from a mouse source.
		// It is forwarded as a motion event with its x of 7 kept.
		MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, new MotionEvent.PointerProperties[] { mouse },
				new MotionEvent.PointerCoords[] { at }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
		surface.dispatchGenericMotionEvent(hover);
		MotionEvent sent = (MotionEvent) lastArgs("sendMotionEvent")[0];
		assertEquals(MotionEvent.ACTION_HOVER_MOVE, sent.getAction());
		assertEquals(7f, sent.getX(), 0f);
	}

	@Test
	public void hardwareKeysReachTheEngine() {
		// A letter key is sent as a keypad event on down and again on up, with 65, the character
		// code of A, as the second argument on the down.
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(256, lastArgs("sendKeypadEvent")[0]);
		assertEquals(65, lastArgs("sendKeypadEvent")[1]);
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals(257, lastArgs("sendKeypadEvent")[0]);

		// Back and Menu bypass the keypad path: the KeyEvent object itself is passed to
		// sendKeyEvent, and no keypad event is sent.
		for (int keyCode : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
			EngineRecord.clear();
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			app.activity.dispatchKeyEvent(down);
			assertSame(down, lastArgs("sendKeyEvent")[0]);
			assertNull(EngineRecord.last("sendKeypadEvent"));
		}
	}

	/** Key codes to the engine's key messages: {key code, down messages..., up message} as (message, wParam, lParam). */
	@Test
	public void keysMapToWindowsKeyMessages() {
		// For example, Enter sends down, a character message with 13 and then up. The digit 1
		// carries '1' in lParam on down and up and in wParam on its character message. Every other
		// row sends only down and up with a key value in wParam.
		long[][][] table = {
				{ { KeyEvent.KEYCODE_ENTER }, { 256, 13, 0 }, { 258, 13, 0 }, { 257, 13, 0 } },
				{ { KeyEvent.KEYCODE_DEL }, { 256, 8, 0 }, { 257, 8, 0 } },
				{ { KeyEvent.KEYCODE_FORWARD_DEL }, { 256, 46, 0 }, { 257, 46, 0 } },
				{ { KeyEvent.KEYCODE_DPAD_LEFT }, { 256, 37, 0 }, { 257, 37, 0 } },
				{ { KeyEvent.KEYCODE_DPAD_DOWN }, { 256, 40, 0 }, { 257, 40, 0 } },
				{ { KeyEvent.KEYCODE_TAB }, { 256, 9, 0 }, { 257, 9, 0 } },
				{ { KeyEvent.KEYCODE_ESCAPE }, { 256, 27, 0 }, { 257, 27, 0 } },
				{ { KeyEvent.KEYCODE_SHIFT_LEFT }, { 256, 16, 0 }, { 257, 16, 0 } },
				{ { KeyEvent.KEYCODE_X }, { 256, 88, 0 }, { 257, 88, 0 } },
				{ { KeyEvent.KEYCODE_1 }, { 256, 0, '1' }, { 258, '1', 0 }, { 257, 0, '1' } },
		};
		// For each row the record is cleared and down and up go straight to the main view. Both
		// sides are then written as "message,wParam,lParam " strings, so a mismatch shows the
		// whole sequence, labelled with the key's name.
		for (long[][] row : table) {
			EngineRecord.clear();
			int keyCode = (int) row[0][0];
			app.main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			app.main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			StringBuilder sent = new StringBuilder();
			for (EngineRecord.Call call : EngineRecord.all("sendKeypadEvent")) {
				sent.append(call.arg(0)).append(',').append(call.arg(1)).append(',').append(call.arg(2)).append(' ');
			}
			StringBuilder expected = new StringBuilder();
			for (int i = 1; i < row.length; i++) {
				expected.append(row[i][0]).append(',').append(row[i][1]).append(',').append(row[i][2]).append(' ');
			}
			assertEquals(KeyEvent.keyCodeToString(keyCode), expected.toString(), sent.toString());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void windowSnapshotAndSecureFlag() throws Exception {
		// The cache takes the size that the element utils report for handle 1, and the engine is
		// asked to copy window 1 into that same bitmap.
		app.layout.buildWindowBitmapCache();
		Bitmap cache = app.layout.getWindowBitmapCache();
		Point size = TalrifenElementUtils.getWindowBitmapSize(1);
		assertEquals(size.x, cache.getWidth());
		assertEquals(size.y, cache.getHeight());
		assertEquals(1L, lastArgs("copyWindowBitmap")[0]);
		assertSame(cache, lastArgs("copyWindowBitmap")[1]);

		// the window grows past the first cache
		RuntimeEnvironment.setQualifiers("w600dp-h900dp");
		// After the qualifier change makes the screen taller, a second build leaves a cache that
		// matches the new, larger reported size.
		app.layout.buildWindowBitmapCache();
		size = TalrifenElementUtils.getWindowBitmapSize(1);
		assertTrue(size.y > cache.getHeight());
		assertEquals(size.x, app.layout.getWindowBitmapCache().getWidth());
		assertEquals(size.y, app.layout.getWindowBitmapCache().getHeight());

		// The attributes are read once before the calls, so setSecure must set and clear
		// FLAG_SECURE on that same object.
		WindowManager.LayoutParams attributes = app.activity.getWindow().getAttributes();
		app.layout.setSecure(true);
		assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		app.layout.setSecure(false);
		assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_SECURE);

		// With the shadow's preventScreenshot answer true, creating the main window again for
		// handle 1 sets FLAG_SECURE without any setSecure call.
		ShadowTalrifenView.preventScreenshot = true;
		app.layout.createPlatformView(1, 1, new Rect(0, 0, 320, 470), true);
		assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
	}
}
