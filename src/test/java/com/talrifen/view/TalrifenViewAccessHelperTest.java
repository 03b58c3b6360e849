/*
 * Checks the accessibility path of the main window's surface view. An element the engine reports
 * as a JSON-like string becomes a virtual node of the view's node provider. Hover and TalkBack
 * navigation actions go back to the engine as calls in EngineRecord. The before hook turns
 * accessibility and touch exploration on before the app is built, so the main window starts with
 * them on. The shadow field ShadowTalrifenElementUtils.elementAtPoint supplies the engine's
 * hit-test answer and is set back to 0 after each test.
 */
package com.talrifen.view;

import static com.talrifen.view.RunningApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ShadowTalrifenElementUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalrifenViewAccessHelperTest {

	/**
	 * The element is handle 77 with label "OK " and name "Save", role PUSHBUTTON and status
	 * FOCUSED, spanning (10,20) to (110,60). The node test expects label and name joined as "OK
	 * Save", a Button class name, and bounds taken from x1, y1, x2 and y2.
	 */
	private static final String BUTTON = "{handle:77,elementId:'save',name:'Save',label:'OK ',value:'',role:'PUSHBUTTON',"
			+ "status:'FOCUSED',inputText:'',description:'',x1:10,y1:20,x2:110,y2:60,listMax:0,listIndex:0,isReadOnly:0}";

	private RunningApp app;
	private View surface;

	@Before
	public void start() throws Exception {
		// Android's part: TalkBack is on, with touch exploration
		AccessibilityManager manager = (AccessibilityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		shadowOf(manager).setEnabled(true);
		shadowOf(manager).setTouchExplorationEnabled(true);
		app = new RunningApp();
		surface = app.main.getRenderer().getSurfaceView();
	}

	@After
	public void engineAnswers() {
		// Putting the answer back to 0 keeps a value set by one test from reaching the next.
		ShadowTalrifenElementUtils.elementAtPoint = 0;
	}

	@Test
	public void engineElementIsAVirtualNodeWithItsTextAndBounds() {
		app.main.notifyAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, BUTTON);
		idle(50);
		AccessibilityNodeProvider provider = surface.getAccessibilityNodeProvider();
		assertNotNull(provider);
		AccessibilityNodeInfo host = provider.createAccessibilityNodeInfo(View.NO_ID);
		// The host node has one child for the one reported element, and that child is read below
		// as virtual id 0.
		assertEquals(1, host.getChildCount());

		AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(0);
		assertEquals("OK Save", node.getContentDescription().toString());
		assertEquals(android.widget.Button.class.getName(), node.getClassName());
		Rect bounds = new Rect();
		node.getBoundsInParent(bounds);
		assertEquals(new Rect(10, 20, 110, 60), bounds);
		assertTrue(node.isAccessibilityFocused());
	}

	@Test
	public void hoverAndTalkBackGesturesReachTheEngine() {
		// With the shadow answering 77, the hover at (30,40) reaches the engine as element id 77
		// together with that point.
		ShadowTalrifenElementUtils.elementAtPoint = 77;
		MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 30, 40, 0);
		surface.dispatchGenericMotionEvent(hover);
		EngineRecord.Call hovered = EngineRecord.last("nativeAccessibilityHover");
		assertNotNull(EngineRecord.names().toString(), hovered);
		assertEquals(77L, hovered.arg(0));
		assertEquals(new Point(30, 40), hovered.arg(1));

		// the same element again is not sent twice
		EngineRecord.clear();
		// The move to (32,41) hits the same element 77, so no second hover call is recorded.
		surface.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 32, 41, 0));
		assertNull(EngineRecord.last("nativeAccessibilityHover"));

		AccessibilityNodeProvider provider = surface.getAccessibilityNodeProvider();
		// ACTION_NEXT_HTML_ELEMENT reaches the engine as gesture argument 1, and
		// ACTION_PREVIOUS_HTML_ELEMENT as 0.
		provider.performAction(0, AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, null);
		assertEquals(1, EngineRecord.last("nativeAccessibilityGesture").arg(0));
		provider.performAction(0, AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT, null);
		assertEquals(0, EngineRecord.last("nativeAccessibilityGesture").arg(0));
	}
}
