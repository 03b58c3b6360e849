/*
 * Routes camera and photo-album requests from JSON to a CameraManager. init creates the manager
 * from the plugin's activity and object id, so it has to run before any request. The manager is
 * kept in a static field, so the most recent init serves every Camera instance. execute checks
 * permissions through the shared TalrifenPermissionManager and either starts the permission flow
 * or calls executeCamera, as onPermissionGranted also does. executeCamera reads the request and
 * dispatches it to the manager.
 */
package com.talrifen.deviceAPI;

import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class camera capture action  
 * 
 */
public class Camera extends TalrifenPlugin {
	private final static String LOG_TAG = "Camera";

	private static CameraManager cameraManager;
	
	public Camera(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject values) {
		cameraManager = new CameraManager(getManager().getActivity(), getObjectId());
	}

	@Override
	public void release(JSONObject values) {

	}

	@Override
	public void execute(String actionName, JSONObject param) {
		
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		
		if (!permissionManager.hasPermissions()) {
			
			permissionManager.permissionrunUiThread();
       		
       	} else {
       		executeCamera(param);
       	}
	}
	
	@Override
	public void onPermissionGranted(JSONObject param) {
		executeCamera(param);
	}
	
	private void executeCamera(JSONObject param){
		try {
			String method = param.getString("method");
			String _quality = "";
			String _width = "";
			String _height = "";
			String _encodingType = "";
			String _gettype= "";
			boolean _usegallery = true;
			
			// id is read before the method is checked, so every request must carry it. setObjectId
			// applies it just before each manager call.
			String id = param.getString("id");
			if (method.equals("takePicture")) {
				param = param.getJSONObject("params");
				_quality = param.getString("quality");
				_width = param.getString("width");
				_height = param.getString("height");
				_encodingType = param.getString("encodingType");
				_gettype= param.getString("gettype");
				_usegallery = param.getBoolean("usegallery");
			
				cameraManager.setObjectId(id);
				cameraManager.callCamera(_quality, _width, _height, _encodingType, _gettype, _usegallery);
				
			} else if(method.equals("open")) {
				param = param.getJSONObject("params");
				_quality = param.getString("quality");
				_width = param.getString("width");
				_height = param.getString("height");
				_encodingType = param.getString("encodingType");
				_gettype= param.getString("gettype");

				cameraManager.setObjectId(id);
				cameraManager.callAlbum(_quality, _width, _height, _encodingType, _gettype);
			}
		} catch (JSONException e) {				
			// A missing or mistyped field ends parsing here with only a log entry, so the manager
			// is never called for that request.
			Log.i(LOG_TAG, "param parsing error [" + e.toString() + "]");
		}
	}

}
