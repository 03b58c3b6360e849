/*
 * Exercises Camera takePicture and open through AudioHandlerTest's exec and event helpers, while
 * the test acts as the camera and gallery apps by writing or choosing a picture and returning the
 * result to the activity. Setup launches TalrifenActivity with TalrifenStart's intent on a paused
 * background executor, then reads AppPath from the engine's nativeInitializeApplication argument
 * to find where saved pictures go. Results arrive asynchronously, so waitFor alternates sleeps,
 * EngineRecord.settle and runs of the queued background tasks until the event shows up. Saved
 * files are mapped from the event's %USERAPP% url back to that folder and decoded to check size
 * and format.
 */
package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;
import com.talrifen.host.TalrifenStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Camera takePicture and open through the engine's entry point, on a fresh install of the bundled
 * app. The camera and gallery apps are played by the test: it writes the picture to the capture's
 * output, picks a picture that the media provider lists, and returns the result to TalrifenActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

	/**
	 * Tasks queued here run only when runAll is called, so the test decides when background work
	 * proceeds.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private TalrifenActivity activity;
	/** Where the app folder that the engine was given keeps device pictures. */
	private File pics;

	@Before
	public void start() throws Exception {
		Singletons.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
		// A fresh install: the launcher installs the bundled app, then starts the runtime.
		activity = Robolectric.buildActivity(TalrifenActivity.class, TalrifenStart.launch(background)).setup().get();
		EngineRecord.settle();
		// The first argument of the initialize call is JSON holding AppPath; saved pictures are
		// expected under _resource_/_devicepics_ beneath it.
		String appPath = new JSONObject((String) EngineRecord.last("nativeInitializeApplication").arg(0)).getString("AppPath");
		pics = new File(appPath, "_resource_/_devicepics_");
		AudioHandlerTest.exec("{\"id\":\"cam\",\"div\":\"Camera\",\"method\":\"constructor\"}");
	}

	private static String call(String method, String params) {
		return "{\"id\":\"cam\",\"div\":\"Camera\",\"method\":\"" + method + "\",\"params\":" + params + "}";
	}

	/** A 40x20 picture, red, with the EXIF orientation given. */
	private static void picture(File file, int orientation) throws Exception {
		// 40 wide by 20 high, so any rotation or scaling shows in the decoded size.
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		ExifInterface exif = new ExifInterface(file.getPath());
		// The orientation is added after compressing, and saveAttributes rewrites the file with
		// it.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	private JSONObject waitFor(String name) throws Exception {
		// At most 200 rounds of 20 ms, about 4 s; each round also lets engine calls settle and the
		// paused background tasks run.
		for (int i = 0; i < 200 && AudioHandlerTest.event("cam", name) == null; i++) {
			Thread.sleep(20);
			EngineRecord.settle();
			background.runAll();
		}
		return AudioHandlerTest.event("cam", name);
	}

	private static Bitmap decode(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private File saved(JSONObject event) throws Exception {
		String url = event.getString("url");
		// The url must carry this prefix; the rest is the file's name under pics.
		assertTrue(url, url.startsWith("%USERAPP%_resource_/_devicepics_/"));
		return new File(pics, url.substring("%USERAPP%_resource_/_devicepics_/".length()));
	}

	@Test
	public void captureIsRotatedScaledSavedAndSent() throws Exception {
		AudioHandlerTest.exec(call("takePicture", "{\"quality\":\"90\",\"width\":\"10\",\"height\":\"0\","
				+ "\"encodingType\":\"jpg\",\"gettype\":\"data\",\"usegallery\":false}"));
		ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The capture is expected on request code 3 and the gallery pick on 2.
		assertEquals(3, capture.requestCode);
		// Android hands the camera the media row of the output file
		Uri row = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The picture goes to the file behind the media row the app handed out, as a camera app
		// would write it.
		File output = file(row);
		picture(output, ExifInterface.ORIENTATION_ROTATE_90);

		// RESULT_OK with null data, so the app must take the picture from the output it chose, not
		// from the result intent.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		JSONObject event = waitFor("_oncapture");
		assertNotNull(event);
		assertEquals("0", event.getString("reason"));
		assertEquals(10, event.getInt("imagewidth"));
		// Traced: 40x20 turned 90 degrees is 20x40; width 10 with height 0 scales by 10/20, giving
		// 10x20.
		assertEquals(20, event.getInt("imageheight"));
		File file = saved(event);
		assertTrue(file.getName(), file.getName().endsWith(".JPEG"));
		Bitmap result = decode(file);
		assertEquals(10, result.getWidth());
		assertEquals(20, result.getHeight());
		// With gettype data, imagedata is Base64 of exactly the saved file's bytes.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Base64.decode(event.getString("imagedata"), Base64.DEFAULT));
		// The capture's own file and its media row go once the event is out.
		assertFalse(output.exists());
		assertNull(file(row));
	}

	/** The file that a media row names, or null. */
	private File file(Uri row) {
		Cursor cursor = activity.getContentResolver().query(row, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			// Null when the provider has no row for the URI; the query is assumed to return a
			// cursor.
			return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
		} finally {
			cursor.close();
		}
	}

	@Test
	public void cancelledCaptureAndPickReachEngine() throws Exception {
		AudioHandlerTest.exec(call("takePicture", "{\"quality\":\"90\",\"width\":\"0\",\"height\":\"0\","
				+ "\"encodingType\":\"jpg\",\"gettype\":\"url\",\"usegallery\":false}"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// A cancelled capture reports 8001, while a cancelled gallery pick below reports 1301.
		assertEquals("8001", AudioHandlerTest.event("cam", "_onerror").getString("errorcode"));

		AudioHandlerTest.exec(call("open", "{\"quality\":\"90\",\"width\":\"0\",\"height\":\"0\","
				+ "\"encodingType\":\"png\",\"gettype\":\"url\"}"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("1301", AudioHandlerTest.event("cam", "_onerror").getString("errorcode"));
	}

	@Test
	public void albumPickIsSavedAndSent() throws Exception {
		File picked = new File(activity.getCacheDir(), "picked.jpg");
		picture(picked, ExifInterface.ORIENTATION_NORMAL);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, picked.getPath());
		// The media provider lists the picture with its DATA path, so the app can resolve the
		// picked row to the file.
		Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		AudioHandlerTest.exec(call("open", "{\"quality\":\"90\",\"width\":\"0\",\"height\":\"0\","
				+ "\"encodingType\":\"png\",\"gettype\":\"url\"}"));
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(2, pick.requestCode);

		Intent result = new Intent().setData(row);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
		JSONObject event = waitFor("_onsuccess");
		assertNotNull(event);
		// A pick's _onsuccess carries no reason field, unlike a capture's _oncapture.
		assertFalse(event.has("reason"));
		File file = saved(event);
		assertTrue(file.getName(), file.getName().endsWith(".PNG"));
		Bitmap saved = decode(file);
		// Width and height 0 with normal orientation keep the picture at 40x20.
		assertEquals(40, saved.getWidth());
		assertEquals(20, saved.getHeight());
		// The picked source stays in place after saving, unlike the capture output.
		assertTrue(picked.exists());
	}

	@Test
	public void albumPickByFileUriTurnedHalfwayKeepsTheSizeAsked() throws Exception {
		File picked = new File(activity.getCacheDir(), "turned.jpg");
		// A half turn keeps width and height, so the 40x20 picture scales to exactly the 20x10
		// asked for.
		picture(picked, ExifInterface.ORIENTATION_ROTATE_180);
		AudioHandlerTest.exec(call("open", "{\"quality\":\"90\",\"width\":\"20\",\"height\":\"10\","
				+ "\"encodingType\":\"png\",\"gettype\":\"url\"}"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		Bitmap saved = decode(saved(waitFor("_onsuccess")));
		assertEquals(20, saved.getWidth());
		assertEquals(10, saved.getHeight());
	}
}
