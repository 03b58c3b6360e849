/*
 * Places or prepares a phone call requested as JSON by the plugin layer. execute asks the shared
 * TalrifenPermissionManager, after pointing it at this class, whether permissions are held. If
 * they are not, it starts the permission flow on the UI thread, and onPermissionGranted later
 * resumes through executeCall with the param it is handed. executeCall acts only on method
 * sendCall, reading params.telNo and params.bAuto, and posts a Callrun to the activity's UI
 * thread, which either calls directly or opens the dialer.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionListener;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class call a phone number
 * 
 */
public class Call extends TalrifenPlugin implements TalrifenPermissionListener {
	private final static String LOG_TAG = "Call";
	/**
	 * Held statically, so every Call instance reads and writes the same string through getJson and
	 * setJson.
	 */
	private static String json;
	
	/**
	 * Constructor
	 * @param objectId
	 */
	public Call(String objectId) {
		super(objectId);
	}

	/**
	 * getJson()
	 * @return json
	 */
	public String getJson() {
		return json;
	}

	/**
	 * setJson : set json string
	 * @param json
	 */
	public void setJson(String json) {
		Call.json = json;
	}

	/** 
	 * @see com.talrifen.plugin.TalrifenPlugin#init(org.json.JSONObject)
	 */
	@Override
	public void init(JSONObject values) {
		
	}

	/** 
	 * @see com.talrifen.plugin.TalrifenPlugin#release(org.json.JSONObject)
	 */
	@Override
	public void release(JSONObject values) {
		
	}

	/** 
	 * @see com.talrifen.plugin.TalrifenPlugin#execute(java.lang.String, org.json.JSONObject)
	 */
	@Override
	public void execute(String actionName, JSONObject param) {
		
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		// The singleton manager is shared, so it is told which plugin class is asking before
		// hasPermissions is checked.
		permissionManager.setClazz(this.getClass());
		
		if (!permissionManager.hasPermissions()) {
			
			permissionManager.permissionrunUiThread();
       		
       	} else {
       		executeCall(param);
       	}
	}
	
	
	/**
	 * execute call a phone number
	 * @param param
	 */
	private void executeCall(JSONObject param){
		
		String method = "";
		String number = "";
		boolean auto = false;
		
		try {

			method = param.getString("method");
			
			// Any other method value is ignored silently. A missing params, telNo or bAuto throws
			// JSONException, which is only printed.
			if(method.equals("sendCall")) {
				param = param.getJSONObject("params");
				number = param.getString("telNo");
				auto = param.getBoolean("bAuto");
				callrunUiThread(number, auto);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * inner Class : Callrun Thread for call
	 * @param number
	 * @param auto
	 */
	private class Callrun extends Thread {

			private String number = "";
			private boolean auto  = false;
		
			public Callrun(String number, boolean auto) {
				this.number = number;
				this.auto   = auto;
			}
			
			public void run() {
				Log.d(LOG_TAG, number);
				Intent intent;
				
				// When bAuto is true, ACTION_CALL dials at once; when it is false, ACTION_DIAL
				// only fills in the dialer for the user to confirm.
				if(auto) {
					//Call Directly
					try {
						intent = new Intent(Intent.ACTION_CALL);
						// Uri.encode escapes characters that would break the tel: URI, so 123#4
						// becomes tel:123%234.
						intent.setData(Uri.parse("tel:" + Uri.encode(number)));
						
						getManager().getActivity().startActivity(intent);
		            	
					} catch(ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					//Call by Dial
					try {
						intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + Uri.encode(number)));

						getManager().getActivity().startActivity(intent);
		            	
					} catch(ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
					
				super.run();
			}
		}
	
	private void callrunUiThread(String number, boolean auto) {
		// Callrun is passed as a Runnable, so runOnUiThread runs its run method on the UI thread
		// instead of starting a thread.
		getManager().getActivity().runOnUiThread(new Callrun(number, auto));
	}

	/** 
	 * @see com.talrifen.permission.TalrifenPermissionListener#onPermissionGranted(org.json.JSONObject)
	 */
	@Override
	public void onPermissionGranted(JSONObject param) {
		Log.d(LOG_TAG, "onPermissionGranted()");
		executeCall(param);
	}

}
