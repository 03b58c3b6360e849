/*
 * Base class for non-view plugins. At construction it records the object id and the
 * TalrifenPluginManager singleton, and it defaults the name to the subclass's simple class name.
 * Subclasses implement init, release and execute. After a permission is granted, the command comes
 * back through onPermissionGranted and is passed on to execute. Results go back to the script side
 * through the callback overloads, which hand them to the manager.
 */
package com.talrifen.plugin;

import android.os.Environment;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TalrifenPlugin implements TalrifenIPlugin , TalrifenPermissionListener {
	private TalrifenPluginManager manager = null;
	private String objectId = null;
	private String pluginName=null;

    public TalrifenPlugin(String objectId) {
        this.objectId = objectId;
        this.manager = TalrifenPluginManager.getInstance();
        // Without a call to setPluginName, the name is the subclass's simple class name, so a
        // subclass named Camera reports "Camera".
        this.pluginName = getClass().getSimpleName(); 
    }
    
    public String getObjectId() {
        return objectId;
    }
    
    public String getPluginName() {
        return pluginName;
    }
    protected void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
    
    //virtual method
	public boolean isView() {
		return false;
	}
	
	//abstract method
	public abstract void init(JSONObject mParams);
	public abstract void release(JSONObject mParams);
	public abstract void execute(String method, JSONObject mParams);
	
	/**
	 * Re-reads the method name from the same command that went to the permission check, so execute
	 * gets the original request. If the command has no "method" key, the error is printed and
	 * execute receives a null method.
	 */
	@Override
	public void onPermissionGranted(JSONObject command){
		String method = null;
		
		try {
			method = command.getString("method");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		execute(method, command);
	}
	
	protected TalrifenPluginManager getManager() {
		return manager;
	}

	/**
	 * The JSON overload serializes with toString, so both overloads pass the manager a plain
	 * string.
	 */
	protected void callback(String method, JSONObject jsonObject) {
		manager.callback(this, method, jsonObject.toString());
	}

	protected void callback(String method, String params) {
		manager.callback(this, method, params);
	}
	
	/**
	 * "1" and "3" map to the app files dir plus TALRIFEN/, and "2" maps to the external storage
	 * root with a trailing slash. Any other code, or unmounted external storage, returns "".
	 */
	public String getEnvironmentPath(String pathCode){
		// A null pathCode throws NullPointerException at the first equals call.
		String path ="";
		if(pathCode.equals("1") || pathCode.equals("3")){
		
			// getFilesDir returns a File, and concatenation uses its path string.
			path =manager.getActivity().getFilesDir()+ "/TALRIFEN/";  //내부 저장소
			Log.d("TalrifenPlugin", "1 or 3: "+path);
		}else if(pathCode.equals("2")){
		
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"; // 외부저장소 	
				Log.d("TalrifenPlugin", "2 : "+path);
            }
            else {
            	Log.d("TalrifenPlugin", "외장 sdcard 가 마운트되지 않았습니다.   "+" : ");
            }
		}
		
		return path; //1 or 3: internal, 2: external
	}
}
