/*
 * Checks how the main view turns soft keypad input into engine calls. showSoftInputKeypad opens or
 * closes the IME, and onCreateInputConnection fills the EditorInfo and returns the connection.
 * Commits, compositions, deletions and key events then arrive as recorded sendKeypadEvent calls.
 * sent() flattens and clears those calls, so each assertion sees only what the step just before it
 * produced. The composing and the finished text are read back with getCompStr and getResultStr.
 */
package com.talrifen.input;

import static com.talrifen.view.RunningApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.talrifen.engine.EngineRecord;
import com.talrifen.view.RunningApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftKeypadTest {

	private RunningApp app;
	private InputMethodManager imm;

	@Before
	public void start() throws Exception {
		app = new RunningApp();
		imm = (InputMethodManager) app.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** The keypad messages sent since the last clear, as "message,wParam,lParam" each. */
	private static String sent() {
		StringBuilder text = new StringBuilder();
		for (EngineRecord.Call call : EngineRecord.all("sendKeypadEvent")) {
			text.append(call.arg(0)).append(',').append(call.arg(1)).append(',').append(call.arg(2)).append(' ');
		}
		// Clearing here is what limits each call to the events since the previous one, so a bare
		// sent() call serves to throw events away.
		EngineRecord.clear();
		return text.toString().trim();
	}

	@Test
	public void keypadOpensAndImeInputReachesTheEngine() {
		app.main.showSoftInputKeypad(true, 0, 0);
		idle(150);
		// The IME's visibility is checked only after idling, so any posted show or hide request
		// has run.
		assertTrue(shadowOf(imm).isSoftInputVisible());

		EditorInfo info = new EditorInfo();
		InputConnection input = app.main.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType & InputType.TYPE_MASK_CLASS);
		EngineRecord.clear();

		input.commitText("a", 1);
		// One committed character gives three events, with the character's codes in wParam and 0
		// in lParam.
		assertEquals("256,65,0 258,97,0 257,65,0", sent());

		input.setComposingText("\u314e", 1);
		// The first composing text adds a 269 event before the 271 update; the second composition
		// below leaves it out, so only the start of a composition sends it.
		assertEquals("256,229,0 269,0,0 271,0,24 257,229,0", sent());
		// getCompStr holds the whole current composition, and each setComposingText replaces it
		// rather than appending.
		assertEquals("\u314e", app.main.getCompStr());
		input.setComposingText("\ud558", 1);
		assertEquals("256,229,0 271,0,24 257,229,0", sent());
		assertEquals("\ud558", app.main.getCompStr());

		input.finishComposingText();
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Finishing the composition sends a 271 with lParam 2048 and moves the composed text into
		// the result; the Enter key down then adds two events with 13 and no 257.
		assertEquals("271,0,2048 256,13,0 258,13,0", sent());
		assertEquals("\ud558", app.main.getResultStr());
		// The second read returns an empty string, so reading the result consumes it.
		assertEquals("", app.main.getResultStr());

		app.main.showSoftInputKeypad(false, 0, 0);
		idle(150);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void aNewlineIsSentAsEnterAndALaterCompositionCommitsItsText() {
		app.main.showSoftInputKeypad(true, 0, 0);
		InputConnection input = app.main.onCreateInputConnection(new EditorInfo());
		EngineRecord.clear();
		input.commitText("\n", 1);
		// A committed newline is sent as the three-event sequence for code 13, the same code the
		// Enter key produced in the previous test.
		assertEquals("256,13,0 258,13,0 257,13,0", sent());

		input.setComposingText("\ud558", 1);
		sent();
		input.commitText("\ud558", 1);
		// Committing text equal to the open composition sends only the 2048 event, and that text
		// becomes the result.
		assertEquals("271,0,2048", sent());
		assertEquals("\ud558", app.main.getResultStr());
	}

	@Test
	public void deletionIsSentAsCompositionWithTheDeletedCount() {
		app.main.showSoftInputKeypad(true, 0, 0);
		InputConnection input = app.main.onCreateInputConnection(new EditorInfo());
		input.commitText("abc", 1);
		EngineRecord.clear();

		input.deleteSurroundingText(2, 0);
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		// deleteSurroundingText and the DEL key each give a 269, and one 271 follows with wParam
		// 2, the count of characters deleted.
		assertEquals("269,0,0 269,0,0 271,2,2560", sent());
	}

	@Test
	public void passwordModeSetsTheInputTypeAndKeepsTheComposingStateApart() {
		// With 10 as the second argument, the connection gets the password variation and the
		// clipboard menu enters password mode.
		app.main.showSoftInputKeypad(true, 10, 0);
		EditorInfo info = new EditorInfo();
		app.main.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType & InputType.TYPE_MASK_VARIATION);
		assertTrue(app.main.getClipboardContextMenu().isPassword());

		// With 0 and a third argument of 0x02, the class becomes phone and password mode is off
		// again, so the mode is reset on each call.
		app.main.showSoftInputKeypad(true, 0, 0x02);
		info = new EditorInfo();
		app.main.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_CLASS_PHONE, info.inputType & InputType.TYPE_MASK_CLASS);
		assertFalse(app.main.getClipboardContextMenu().isPassword());
	}
}
