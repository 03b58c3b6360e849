/*
 * Drives the engine's file-picker entry point end to end. findClick first asks for storage
 * permission, then opens a content picker. The test copies each chosen document to a file and
 * reports it to the engine as a SendFileUpDownEvent call. DocumentsStand answers display-name
 * queries from its static map, while Robolectric's resolver supplies the bytes; document() fills
 * both for one URI. The test takes the started-for-result intents in the order the activity issues
 * them, so each getNextStartedActivityForResult sees the request it expects.
 */
package com.talrifen.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.engine.EngineRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * TalrifenAppHelper.findClick as the engine calls it. The picker and the documents provider behind
 * its answer (names through a query, contents through Robolectric's resolver) are played by the
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

	private static final String AUTHORITY = "com.example.documents";

	private TalrifenActivity activity;

	@Before
	public void start() {
		Singletons.reset();
		activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();
		// Robolectric routes URIs under AUTHORITY to DocumentsStand from here on, so the provider
		// must be set up before any document is queried.
		Robolectric.setupContentProvider(DocumentsStand.class, AUTHORITY);
	}

	/** A documents provider's part: the display names of its documents. */
	public static class DocumentsStand extends ContentProvider {
		/**
		 * Static, so the names outlive each provider instance and each test in the same JVM;
		 * document() writes here before the app queries.
		 */
		static final Map<Uri, String> names = new HashMap<Uri, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			// Always exactly one row, whatever the projection or selection; an unknown URI yields
			// a row whose display name is null rather than an empty cursor.
			cursor.addRow(new Object[] { names.get(uri) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every document is typed text/plain, whatever its name.
			return "text/plain";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** A document of the provider; its contents are what the provider's stream gives. */
	private Uri document(String id, String name, String text) {
		// Built under AUTHORITY so that name queries for it reach DocumentsStand.
		Uri uri = Uri.parse("content://" + AUTHORITY + "/document/" + id);
		DocumentsStand.names.put(uri, name);
		// The bytes are registered on the shadow resolver rather than served by the provider, so
		// opening the URI's stream yields this UTF-8 text.
		shadowOf(activity.getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return uri;
	}

	/**
	 * The engine argument is cast to String, so a non-string argument fails here with
	 * ClassCastException.
	 */
	private static String read(Object path) throws Exception {
		return new String(Files.readAllBytes(new File((String) path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void chosenFilesReachEngineAfterThePermission() throws Exception {
		TalrifenAppHelper.getInstance().findClick(true);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, asked.requestedPermissions);
		// Robolectric records the permission request as a started-for-result intent, so it is
		// taken off the queue here; otherwise the picker check below would read it instead.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// Granting on the application before delivering the result means any later permission
		// check by the helper also passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// The multiple-selection call (true) is expected on request code 1004; the single one
		// (false) is expected on 1005.
		assertEquals(1004, picker.requestCode);
		// Two documents in ClipData, so the helper must walk every item; events follow clip order,
		// with a.csv first.
		ClipData chosen = ClipData.newRawUri("", document("7", "a.csv", "1,2"));
		chosen.addItem(new ClipData.Item(document("8", "b.csv", "3,4")));
		Intent result = new Intent();
		result.setClipData(chosen);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

		List<EngineRecord.Call> found = EngineRecord.all("SendFileUpDownEvent");
		assertEquals(2, found.size());
		assertEquals("on_find", found.get(0).arg(0));
		// The copied file's path ends with the display name from the provider query, and its
		// contents match the registered stream.
		assertTrue((String) found.get(0).arg(1), ((String) found.get(0).arg(1)).endsWith("/a.csv"));
		assertEquals("1,2", read(found.get(0).arg(1)));
		assertEquals("0", found.get(0).arg(2));
		assertEquals("3,4", read(found.get(1).arg(1)));

		TalrifenAppHelper.getInstance().findClick(false);
		// No permission request comes in between because it was granted above, so the next
		// started-for-result intent is already the picker.
		picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1005, picker.requestCode);
		// A single pick arrives through getData rather than ClipData.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document("9", "c.txt", "five")));
		assertEquals("five", read(EngineRecord.last("SendFileUpDownEvent").arg(1)));
		// Two events from the first pick plus one from this pick gives 3, so no document was
		// reported twice.
		assertEquals(3, EngineRecord.all("SendFileUpDownEvent").size());
	}
}
