package com.talrifen.permission;

import org.json.JSONObject;

/**
 * Runs the method that waited for a permission, once it is granted.
 */
public interface TalrifenPermissionListener {
	void onPermissionGranted(JSONObject paramObject);
}
