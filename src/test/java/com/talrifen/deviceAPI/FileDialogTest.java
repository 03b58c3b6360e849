/*
 * Drives FileDialog from the engine's open call to the FileDialogActivity it starts, then works
 * the dialog's list, buttons and filter popup as a user would and reads the resulting _onclose
 * event. setUp grants storage permissions before the activity starts, creates a.txt, b.txt, c.pdf
 * and docs/d.txt on the card, and constructs dialog object fd. Paths in replies are given after a
 * %SD_CARD% marker rather than as the absolute card directory. List rows are read back as one
 * comma-joined string, so each assertion also checks row order and the "/" suffix on folders.
 */
package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * FileDialog open through the engine's entry point, then FileDialogActivity as the user works it.
 * The SD card is Robolectric's external storage, mounted unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {

	private TalrifenActivity activity;

	@Before
	public void start() throws Exception {
		// Permissions are granted before the activity is built, so opening the dialog never has to
		// wait for a permission result.
		Singletons.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		// Runs the work queued by activity startup so that its engine calls are finished before
		// the test begins.
		EngineRecord.settle();
		File card = Environment.getExternalStorageDirectory();
		for (String name : new String[] { "a.txt", "b.txt", "c.pdf", "docs/d.txt" }) {
			File file = new File(card, name);
			// mkdirs creates docs for docs/d.txt. For the top-level files the parent is the card
			// itself.
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		AudioHandlerTest.exec("{\"id\":\"fd\",\"div\":\"FileDialog\",\"method\":\"constructor\"}");
	}

	private FileDialogActivity open(int mode, String filter, String fileName) {
		return open(mode, filter, fileName, "");
	}

	/**
	 * Sends open with the given mode, filter and name. strInitialPath is relative to the card, as
	 * "docs" shows. Returns null when no activity was started, which is how a refused open such as
	 * an unmounted card shows up. Otherwise it builds FileDialogActivity from the very intent the
	 * app started.
	 */
	private FileDialogActivity open(int mode, String filter, String fileName, String initialPath) {
		AudioHandlerTest.exec("{\"id\":\"fd\",\"div\":\"FileDialog\",\"method\":\"open\",\"params\":{\"strTitle\":\"Pick\","
				+ "\"constOpenMode\":" + mode + ",\"strInitialPath\":\"" + initialPath + "\",\"defaultextension\":true,\"filter\":\""
				+ filter + "\",\"filterindex\":0,\"strFileName\":\"" + fileName + "\",\"EnvironmentPath\":2}}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		assertEquals(FileDialogActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FileDialogActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search for the first view of the type, optionally with exactly this text. A null
	 * text matches the first view of the type, and a text is only compared through a TextView
	 * cast.
	 */
	private static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((android.widget.TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static ListView list(FileDialogActivity dialog) {
		return find(dialog.getWindow().getDecorView(), ListView.class, null);
	}

	/**
	 * Joins the adapter items with commas, for example "a.txt,b.txt,c.pdf,docs/". An empty list
	 * yields "".
	 */
	private static String rows(FileDialogActivity dialog) {
		ListView list = list(dialog);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(rows.length() > 0 ? "," : "").append(list.getAdapter().getItem(i));
		}
		return rows.toString();
	}

	/**
	 * Finds the row's index in rows(), then clicks it through the adapter's view, with both
	 * position and id set to that index.
	 */
	private static void tap(FileDialogActivity dialog, String row) {
		int i = Arrays.asList(rows(dialog).split(",")).indexOf(row);
		ListView list = list(dialog);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * Clicks the button with that label. Each button used here finishes the dialog, and the
	 * returned object is fd's _onclose event.
	 */
	private static JSONObject press(FileDialogActivity dialog, String button) {
		find(dialog.getWindow().getDecorView(), Button.class, button).performClick();
		assertTrue(dialog.isFinishing());
		return AudioHandlerTest.event("fd", "_onclose");
	}

	@Test
	public void loadListsFoldersAndChoosesAFileInOne() throws Exception {
		// In LOAD mode files are listed before the folder, and the folder carries a trailing
		// slash. Tapping a folder replaces the list with its contents.
		FileDialogActivity dialog = open(FileDialog.LOAD, "", "");
		assertEquals("a.txt,b.txt,c.pdf,docs/", rows(dialog));
		tap(dialog, "docs/");
		assertEquals("d.txt", rows(dialog));
		tap(dialog, "d.txt");

		JSONObject close = press(dialog, "OK");
		assertEquals(FileDialog.LOAD, close.getInt("reason"));
		JSONObject file = close.getJSONArray("virtualfiles").getJSONObject(0);
		assertEquals("d.txt", file.getString("filename"));
		// fullpath is path, then "/", then filename: "%SD_CARD%docs" and "d.txt" give
		// "%SD_CARD%docs/d.txt". At the card root, path is just "%SD_CARD%", as the save test
		// shows.
		assertEquals("%SD_CARD%docs/d.txt", file.getString("fullpath"));
		assertEquals("%SD_CARD%docs", file.getString("path"));
	}

	@Test
	public void multiLoadChoosesSeveralThroughTheFilter() throws Exception {
		// The filter string is pairs of label|pattern, each ending in "|". Index 0 is *.txt, so
		// c.pdf is hidden while the folder stays.
		FileDialogActivity dialog = open(FileDialog.MULTILOAD, "Text(*.txt)|*.txt|PDF(*.pdf)|*.pdf|", "");
		assertEquals("a.txt,b.txt,docs/", rows(dialog));
		tap(dialog, "a.txt");
		tap(dialog, "b.txt");

		JSONObject close = press(dialog, "OK");
		assertEquals(FileDialog.MULTILOAD, close.getInt("reason"));
		JSONArray files = close.getJSONArray("virtualfiles");
		// Two taps check two rows, and the files come back in list order.
		assertEquals(2, files.length());
		assertEquals("%SD_CARD%a.txt", files.getJSONObject(0).getString("fullpath"));
		assertEquals("%SD_CARD%b.txt", files.getJSONObject(1).getString("fullpath"));
	}

	@Test
	public void saveTakesTheNameWithTheFilterExtension() throws Exception {
		// The leading "/" of strFileName is dropped in the name field. Because defaultextension is
		// true, the first filter's .txt is added on OK, giving memo.txt in the card root.
		FileDialogActivity dialog = open(FileDialog.SAVE, "Text(*.txt)|*.txt|", "/memo");
		EditText name = find(dialog.getWindow().getDecorView(), EditText.class, null);
		assertEquals("memo", name.getText().toString());

		JSONObject close = press(dialog, "OK");
		assertEquals(FileDialog.SAVE, close.getInt("reason"));
		JSONObject file = close.getJSONArray("virtualfiles").getJSONObject(0);
		assertEquals("memo.txt", file.getString("filename"));
		assertEquals("%SD_CARD%", file.getString("path"));
	}

	@Test
	public void folderModeChoosesAFolder() throws Exception {
		// SELFOLDER mode lists only folders. The chosen folder comes back in path, and
		// virtualfiles is an empty string rather than an array.
		FileDialogActivity dialog = open(FileDialog.SELFOLDER, "", "");
		assertEquals("docs/", rows(dialog));
		tap(dialog, "docs/");

		JSONObject close = press(dialog, "OK");
		assertEquals(FileDialog.SELFOLDER, close.getInt("reason"));
		assertEquals("%SD_CARD%docs", close.getString("path"));
		assertEquals("", close.getString("virtualfiles"));
	}

	@Test
	public void cancelUnmountedCardAndMissingFolder() throws Exception {
		// Cancel closes with reason 0 and an empty path.
		JSONObject cancel = press(open(FileDialog.LOAD, "", ""), "Cancel");
		assertEquals(0, cancel.getInt("reason"));
		assertEquals("", cancel.getString("path"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With the card unmounted no activity starts, and error 1003 goes to the engine instead.
		assertNull(open(FileDialog.LOAD, "", ""));
		assertEquals("1003", AudioHandlerTest.event("fd", "_onerror").getString("errorcode"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Points the card at a folder that does not exist, and clears the record so the close
		// event read next comes from this dialog. The dialog still opens with an empty list, and
		// OK with nothing chosen closes with reason 0.
		ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "nocard").toPath());
		EngineRecord.clear();
		FileDialogActivity dialog = open(FileDialog.LOAD, "", "");
		assertEquals("", rows(dialog));
		JSONObject close = press(dialog, "OK");
		assertNotNull(close);
		assertEquals(0, close.getInt("reason"));
	}

	@Test
	public void startsInTheInitialFolderAndBackKeyCloses() throws Exception {
		FileDialogActivity dialog = open(FileDialog.LOAD, "", "", "docs");
		assertEquals("d.txt", rows(dialog));
		// Only the back key is consumed. It finishes the dialog with the same reason 0 as Cancel.
		assertFalse(dialog.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.isFinishing());
		assertEquals(0, AudioHandlerTest.event("fd", "_onclose").getInt("reason"));
	}

	@Test
	public void filterChangeDropsTheCheckedRowAndAnUnlistableFolderEmptiesTheList() throws Exception {
		// a checked row below the rows on screen
		for (int i = 10; i < 30; i++) {
			// Creates twenty more files, f10.txt to f29.txt, so that f29.txt lies below the rows
			// shown.
			new File(Environment.getExternalStorageDirectory(), "f" + i + ".txt").createNewFile();
		}
		FileDialogActivity dialog = open(FileDialog.LOAD, "All(*.*)|*.*|PDF(*.pdf)|*.pdf|", "");
		tap(dialog, "f29.txt");
		find(dialog.getWindow().getDecorView(), Button.class, "Filter").performClick();
		// The Filter button opens a popup listing the filters. Clicking index 1 picks the PDF
		// filter.
		ListView filters = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		filters.performItemClick(filters.getAdapter().getView(1, null, filters), 1, 1);
		// After the switch only c.pdf and the folder remain, and the check on f29.txt is dropped,
		// so OK closes with reason 0, as if nothing were chosen.
		assertEquals("c.pdf,docs/", rows(dialog));
		assertEquals(2, list(dialog).getCount());
		assertEquals(0, press(dialog, "OK").getInt("reason"));

		dialog = open(FileDialog.LOAD, "", "");
		// The card is moved after the dialog opened, so the SD_CARD button lists a folder that
		// does not exist, and the list ends up empty.
		ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "nocard").toPath());
		find(dialog.getWindow().getDecorView(), Button.class, "SD_CARD").performClick();
		assertEquals(0, list(dialog).getCount());
	}
}
