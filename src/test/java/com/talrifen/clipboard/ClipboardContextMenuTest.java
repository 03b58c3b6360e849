/*
 * Checks the clipboard menu of the running app's main view. A selection notice opens a popup whose
 * buttons send commands to the engine, and hiding the selection handles closes it. Some actions
 * are left out when the clipboard is empty, or when ShadowTalrifenView.preventClipboard is set. A
 * list dialog replaces the popup when the package lacks the clipboard layout. Text set and read
 * through the main view goes to and from the system ClipboardManager.
 */
package com.talrifen.clipboard;

import static com.talrifen.view.RunningApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.talrifen.engine.EngineRecord;
import com.talrifen.view.RunningApp;
import com.talrifen.view.ShadowTalrifenView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ClipboardContextMenuTest {

	private RunningApp app;
	private ClipboardManager clipboard;

	@Before
	public void start() throws Exception {
		// A new running app for each test, so menus and clipboard state start fresh.
		app = new RunningApp();
		clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@After
	public void engineAnswers() {
		// preventClipboard is static, so it is reset after every test before it can change another
		// test's menu.
		ShadowTalrifenView.preventClipboard = false;
	}

	/** Opens the menu as a selection does and returns its buttons. */
	private List<Button> openMenu() {
		app.main.showClipboard(true, false);
		// Lets the posted work run before the popup is looked up.
		idle(500);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(app.main.isVisibleClipboard());
		// The popup's content view holds only the buttons, in display order.
		ViewGroup actions = (ViewGroup) popup.getContentView();
		List<Button> buttons = new ArrayList<Button>();
		for (int i = 0; i < actions.getChildCount(); i++) {
			buttons.add((Button) actions.getChildAt(i));
		}
		return buttons;
	}

	private static String labels(List<Button> buttons) {
		StringBuilder text = new StringBuilder();
		for (Button button : buttons) {
			// Each label is followed by ';', so the whole menu compares as one string such as
			// "Copy;Cut;".
			text.append(button.getText()).append(';');
		}
		return text.toString();
	}

	@Test
	public void selectionOpensTheMenuAndEachActionReachesTheEngine() {
		app.main.selectionInfoNotification(40, 100, 200, 100, 20, false);
		idle(500);
		assertTrue(app.main.isVisibleClipboard());
		app.main.hideSelectionHandles(3);
		idle(0);
		// hideSelectionHandles must close the menu that the selection notice opened.
		assertFalse(app.main.isVisibleClipboard());

		// With text on the clipboard, Paste is offered.
		app.main.setClipboard("pasted");
		String[] labels = { "Cut", "Copy", "Paste", "Select all" };
		// Paired with labels by index: each button must send the number at the same position.
		int[] commands = { 40004, 40005, 40006, 40008 };
		for (int i = 0; i < labels.length; i++) {
			// Reopened on every pass, since each click closes the menu (checked below).
			List<Button> buttons = openMenu();
			assertEquals("Copy;Cut;Paste;Select all;", labels(buttons));
			// Cleared so that last() finds only the calls made by this click.
			EngineRecord.clear();
			for (Button button : buttons) {
				if (button.getText().equals(labels[i])) {
					button.performClick();
				}
			}
			assertEquals(labels[i], commands[i], EngineRecord.last("sendOnCommand").arg(0));
			// Copy is the only action that also cancels the selection.
			assertEquals(labels[i].equals("Copy"), EngineRecord.last("nativeCancelSelectionText") != null);
			assertFalse(app.main.isVisibleClipboard());
		}
	}

	@Test
	public void preventClipboardAndAnEmptyClipboardLeaveOutTheirActions() {
		clipboard.clearPrimaryClip();
		// An empty clipboard leaves out Paste.
		assertEquals("Copy;Cut;Select all;", labels(openMenu()));
		app.main.hideSelectionHandles(3);

		ShadowTalrifenView.preventClipboard = true;
		app.main.setClipboard("pasted");
		// preventClipboard leaves out Copy and Cut but keeps Paste.
		assertEquals("Paste;Select all;", labels(openMenu()));
		app.main.hideSelectionHandles(3);

		// an app without the clipboard layout gets a list dialog, which leaves them out too
		ContextWrapper noLayout = new ContextWrapper(app.activity) {
			@Override
			public String getPackageName() {
				return "com.example.nolayout";
			}
		};
		new ClipboardContextMenu(noLayout, app.main).show(true, false, true);
		idle(0);
		assertEquals("[Paste, Select all]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
	}

	@Test
	public void setAndGetClipboardUseTheSystemClipboard() {
		app.main.setClipboard("from the engine");
		// The text set through the main view is the first item of the system primary clip.
		assertEquals("from the engine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		clipboard.setPrimaryClip(ClipData.newPlainText("text", "from another app"));
		assertEquals("from another app", app.main.getClipboard());
	}
}
