/*
 * Opens `FileDialogActivity` so the user can pick files or a folder under a storage root.
 * `execute` applies the same permission gate as the other plugins and, like `onPermissionGranted`,
 * leads to `executeFileDialog`, which reads the "open" parameters. `asyncOpen` resolves the root
 * with `getEnvironmentPath`, builds the starting folder, and packs every option into intent
 * extras, including the object id the activity needs for its events. The activity is started
 * through `runOnUiThread`; an empty root is reported instead as "_onerror" with code 1003.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.plugin.TalrifenPluginManager;
import com.talrifen.util.Log;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDialog extends TalrifenPlugin {

	private static final String LOG_TAG = "FileDialog";

	/**
	 * These values travel as the "constOpenMode" extra, and `FileDialogAdapter` compares against
	 * them to choose row layout and check marks.
	 */
	public static int LOAD = 1; // Set OpenMode (Load)

	public static int SAVE = 2; // Set OpenMode (Save)

	public static int MULTILOAD = 3; // Set OpenMode (MultiLoad)

	public static int SELFOLDER = 4; // Set OpenMode (SelectFolder)

	public FileDialog(String objectId) {
		super(objectId);
	}

	public Activity getActivity() {
		return getManager().getActivity();
	}

	@Override
	public void init(JSONObject paramObject) {


	}

	@Override
	public void release(JSONObject paramObject) {


	}

	@Override
	public void execute(String method, JSONObject paramObject) {

		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());

		if(!permissionManager.hasPermissions()){
    		permissionManager.permissionrunUiThread();
    		return;
    	}else{

    		executeFileDialog(paramObject);
    	}
	}

	/**
	 * Although it extends Thread, it is only handed to `runOnUiThread` as a Runnable, so `run`
	 * executes on the UI thread and no new thread is started.
	 */
	private class Callrun extends Thread {

		private Intent intent = null;

		public Callrun(Intent intent) {

			this.intent = intent;
		}

		public void run() {
			try {
				getManager().getActivity().startActivity(intent);
			} catch (ActivityNotFoundException activityException) {
				// A missing activity is only logged, and no event reaches the script.
				Log.d(LOG_TAG, "",activityException);
			}

			// A Thread built without a target does nothing in `super.run()`.
			super.run();
		}
	}

	public void callrunUiThread(Intent intent) {

		getManager().getActivity().runOnUiThread(new Callrun(intent));
	}


	public TalrifenPluginManager getManager(){

		return super.getManager();
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject){
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeFileDialog(paramObject);
	}

	private void executeFileDialog(JSONObject paramObject){

		String strTitle 			= "";
		int constOpenMode 			= 0;
    	String strInitialPath 		= "";
    	String strFileName 			= "";
    	boolean bDefaultExt 		= false;
    	String filter 				= "";
    	int filterIndex 			= 0 ;
    	// This default is always overwritten when parsing succeeds, because "EnvironmentPath" is
    	// read as a required field.
    	int environmentPath			= 1 ; //default SDCard

    	try {

    		// All eight "open" fields are required; if any is missing, JSONException is logged and
    		// no dialog or event follows.
    		String method = paramObject.getString("method");

    		if(method.equals("open")){

    			JSONObject params =  paramObject.getJSONObject("params");

    			strTitle 		= params.getString("strTitle");
    			constOpenMode 	= params.getInt("constOpenMode");
    			strInitialPath 	= params.getString("strInitialPath");
    			bDefaultExt 	= params.getBoolean("defaultextension");
    			filter 			= params.getString("filter");
    			filterIndex 	= params.getInt("filterindex");
    			strFileName 	= params.getString("strFileName");
    			environmentPath = params.getInt("EnvironmentPath");

    			asyncOpen(strTitle, constOpenMode, strInitialPath, strFileName, bDefaultExt, filter, filterIndex, environmentPath);
    		}

		} catch (JSONException e) {
			Log.e(LOG_TAG, "param parsing error ["+e.toString()+"]");
			e.printStackTrace();
		}
	}


	public void asyncOpen(String strTitle, int constOpenMode, String strInitialPath, String strFileName, boolean	defaultextension, String	filter, int		filterindex, int		environmentPath){

		Log.e(LOG_TAG, "asyncOpen");

		// A filter is a sequence of label|pattern| pairs; an empty or null filter becomes a single
		// "All" pair with index 0.
		if(filter ==null || filter.equals("")) {

			filter = "All(*.*)|*.*|";
			filterindex = 0;
		}

		String resultPath 			= "";
		String rootPath 	= "";

		// The numeric environment selector is passed to `getEnvironmentPath` as a string key.
		rootPath = getEnvironmentPath(String.valueOf(environmentPath));


		//if empty, SD-card is not mounted
		if(rootPath.equals("")){

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("errorcode", "1003");
				jsonObject.put("errormsg", "sdcard is not mounted");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Native.SendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());
			return ;

		}else{

			// Only one leading slash is stripped, for example "/a.txt" becomes "a.txt" but
			// "//a.txt" becomes "/a.txt".
			if(strFileName.startsWith("/")){
				strFileName = strFileName.substring(1,strFileName.length());
			}


			// With root "/r", the initial path "Docs/x" gives "/r/Docs/x", while "../x" or an
			// empty path leaves "/r".
			resultPath = rootPath;
			// The dialog starts in the initial folder under the storage root, unless that path
			// climbs out of the root with "..".
			if(!strInitialPath.equals("") && !Arrays.asList(strInitialPath.split("/")).contains(".."))
				resultPath = new File(rootPath, strInitialPath).getPath();

			Intent intent = new	Intent();

			// A mode outside 1–4 adds no "constOpenMode" extra at all.
			if(constOpenMode == LOAD)
				intent.putExtra("constOpenMode", FileDialog.LOAD);
			else if(constOpenMode == SAVE)
				intent.putExtra("constOpenMode", FileDialog.SAVE);
			else if(constOpenMode ==MULTILOAD) {
				intent.putExtra("constOpenMode",FileDialog.MULTILOAD);
			}
			else if(constOpenMode ==SELFOLDER) {
				// Folder selection has no file name, so any supplied name is dropped.
				strFileName = "";
				intent.putExtra("constOpenMode",FileDialog.SELFOLDER);
			}

			intent.putExtra("filePath",resultPath);
			intent.putExtra("title",strTitle);
			intent.putExtra("defaultextension", defaultextension);
			intent.putExtra("filter", filter);
			intent.putExtra("filterindex", filterindex);
			intent.putExtra("saveFileName", strFileName);
			// The object id lets the activity address its result events to this plugin instance.
			intent.putExtra("objectid", getObjectId());

			intent.setClass(this.getManager().getActivity(), FileDialogActivity.class);

			callrunUiThread(intent);
		}

	}
}
