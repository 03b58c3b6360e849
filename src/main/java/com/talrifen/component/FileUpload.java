/*
 * Lets the user pick one or more files for upload and reports each chosen file to the engine as a
 * local path. findClick asks the permission manager first: with permission already held it opens
 * the picker at once, otherwise onPermissionGranted opens it later. The picker's result comes back
 * through onActivityResult, which collects the chosen Uris and turns each one into a readable
 * path. Content Uris are copied into the app cache for this. Each file gives one "on_find" event,
 * either with status "0" and a path or with status "-1" and null.
 */
package com.talrifen.component;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.talrifen.Native;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the file picker for an upload, after the storage permission, and hands the chosen files
 * to the engine as paths it can read (Native.SendFileUpDownEvent "on_find", status "0", or "-1"
 * when a file cannot be read).
 */
public class FileUpload implements TalrifenPermissionListener {
	private static final String LOG_TAG = "FileUpload";

	/**
	 * getInstance returns null until createInstance has run.
	 */
	private static FileUpload INSTANCE;

	private final Context context;

	private FileUpload(Context context) {
		this.context = context;
	}

	/**
	 * The first context passed wins. Later calls return the existing instance and ignore their
	 * argument.
	 */
	public static synchronized FileUpload createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new FileUpload(context);
		}
		return INSTANCE;
	}

	public static synchronized FileUpload getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens the file browser for file upload.
	 */
	public void findClick(boolean multi) {
		JSONObject paramObject = new JSONObject();
		try {
			// The flag goes into the parameters because onPermissionGranted reads "multi" from its
			// JSONObject argument, not from a field.
			paramObject.put("multi", multi);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "findClick", e);
		}
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		permissionManager.execute(paramObject);
		if (!permissionManager.hasPermissions()) {
			permissionManager.permissionrunUiThread();
		} else {
			openPicker(multi);
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		// optBoolean gives false when "multi" is absent, so a missing flag opens the single-file
		// picker.
		openPicker(paramObject.optBoolean("multi"));
	}

	private void openPicker(boolean multi) {
		Activity activity = TalrifenAppHelper.getInstance().getMainActivity();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
		// The two request codes tell the result handler whether the user was asked for one file or
		// several.
		activity.startActivityForResult(intent,
				multi ? Constant.FILEUPLOAD_MULTI_REQUESTCODE : Constant.FILEUPLOAD_SINGLE_REQUESTCODE);
	}

	public void onActivityResult(Intent data, boolean multi) {
		Log.d(LOG_TAG, "onActivityResult multi : " + multi + " data : " + data);
		List<Uri> uris = new ArrayList<Uri>();
		// In multi mode several picks arrive as ClipData. Otherwise, or when there is no ClipData,
		// the single Uri is in getData. With neither, nothing is reported.
		ClipData clip = multi ? data.getClipData() : null;
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		for (Uri uri : uris) {
			String path = getPath(uri);
			// A failed copy gives a null path, which is sent with status "-1".
			Native.SendFileUpDownEvent("on_find", path, path != null ? "0" : "-1");
		}
	}

	/**
	 * A file Uri is its path; a content Uri is copied into the cache under its display name.
	 */
	private String getPath(Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			// A file Uri already names a readable path, so it is returned without copying.
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		// The last path segment is the fallback name for when the provider gives no display name.
		String name = uri.getLastPathSegment();
		Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		// Only the last component of the name is kept, so the copy is made in the cache directory
		// itself. Two picks with the same name write over the same cache file.
		File file = new File(context.getCacheDir(), new File(name).getName());
		InputStream in = null;
		try {
			in = resolver.openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			// The returned path points to the cache copy, not to the original file.
			return file.getPath();
		} catch (IOException e) {
			Log.e(LOG_TAG, "getPath " + uri, e);
			return null;
		} finally {
			FileUtils.closeInputStream(in);
		}
	}
}
