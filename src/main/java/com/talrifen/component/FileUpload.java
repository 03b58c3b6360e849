package com.talrifen.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talrifen.TalrifenAppHelper;
import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the file picker for an upload, after the storage permission.
 */
public class FileUpload implements TalrifenPermissionListener {
	private static final String LOG_TAG = "FileUpload";

	private static FileUpload INSTANCE;

	private final Context context;

	private FileUpload(Context context) {
		this.context = context;
	}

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
			paramObject.put("multi", multi);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "findClick", e);
		}
		TalrifenPermissionManager npm = TalrifenPermissionManager.getInstance();
		npm.setClazz(this.getClass());
		npm.execute(paramObject);
		if (!npm.hasPermissions()) {
			npm.permissionrunUiThread();
		} else {
			openPicker(multi);
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		openPicker(paramObject.optBoolean("multi"));
	}

	private void openPicker(boolean multi) {
		Activity activity = TalrifenAppHelper.getInstance().getMainActivity();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi);
		activity.startActivityForResult(intent,
				multi ? Constant.FILEUPLOAD_MULTI_REQUESTCODE : Constant.FILEUPLOAD_SINGLE_REQUESTCODE);
	}

	public void onActivityResult(Intent data, boolean multi) {
		Log.d(LOG_TAG, "onActivityResult multi : " + multi + " data : " + data);
	}
}
