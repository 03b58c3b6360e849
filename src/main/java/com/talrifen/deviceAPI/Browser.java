/*
 * Opens a URL taken from a JSON request in whichever app handles ACTION_VIEW for it. execute pulls
 * params.url out of the request and hands it to execBrowser, which queues a Callrun onto the UI
 * thread through ThreadUtils. Callrun is used only as a Runnable, so its run method executes there
 * rather than on a new thread.
 */
package com.talrifen.deviceAPI;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.permission.TalrifenPermissionException;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Browser {

	private static final String LOG_TAG = "Browser";
	private Context context = null;
	
	public Browser (Context context) {
		this.context = context;
	}
	
	public void execute(String methodName, JSONObject param) {
		Log.d(LOG_TAG, "execute");
		
		String url = "";
		try {
			// A request without a params object or url string throws JSONException, which is only
			// printed, so nothing is opened.
			param = param.getJSONObject("params");
			url = param.getString("url");
			execBrowser(url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void execBrowser(final String url) {
		Log.d(LOG_TAG, "url : " + url);
		callrunUiThread(url);	
	}
	
	private class Callrun extends Thread {
		
		private String url = "";
		
		public Callrun(String url) {
			this.url = url;
		}
		
		public void run() {
			try {	

				Uri path = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, path);
            	
				context.startActivity(intent);
			} catch (SecurityException se) {
				// A SecurityException from startActivity is reported by constructing a
				// TalrifenPermissionException with this message.
				String message = "require permission : ";
         	   	message += "\n android.permission.INTERNET";
         	   	    	   	
         	   	new TalrifenPermissionException(context,message);
	   
			} catch(ActivityNotFoundException e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	public void callrunUiThread(final String url) {
		ThreadUtils.runOnUiThread(new Callrun(url));
	}
	
}
