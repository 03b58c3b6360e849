/*
 * Connects script calls to other installed apps through broadcasts and reports each outcome to the
 * native side as a device event. `execute` checks permissions first; if any are missing it starts
 * the request and stops, and `onPermissionGranted` is the other way into `executeExternal`, which
 * dispatches on the "method" field. `execExtAPI` checks that the target package is installed,
 * reports success, records the recvID in `pendingRecvIDs` and broadcasts the call to
 * "<appID>.extAPI". Replies arrive on "<own package>.extAPI", which `init` registers the receiver
 * for and `release` unregisters; the receiver forwards only replies whose recvID is still pending.
 */
package com.talrifen.deviceAPI;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAPI extends TalrifenPlugin {

	private static final String LOG_TAG = "ExternalAPI";
	// recvIDs of calls sent by execExtAPI and not answered yet
	private final Set<String> pendingRecvIDs = Collections.synchronizedSet(new HashSet<String>());

	public ExternalAPI(String objectId){
		super(objectId);
	}


	@Override
	public void init(JSONObject paramObject) {

		// The action comes from the package of the current top activity, for example
		// "com.example.app.extAPI". It must equal the "sender" extra that `execExtAPI` puts on
		// outgoing calls, so that replies reach this receiver.
		IntentFilter intentFilter = new IntentFilter(getCurPackageName()+".extAPI");
	     getManager().getActivity().registerReceiver(receiver, intentFilter);


	}

	@Override
	public void release(JSONObject paramObject) {

		// Must only follow `init`, because Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		getManager().getActivity().unregisterReceiver(receiver);

	}

	@Override
	public void execute(String method, JSONObject paramObject) {

		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		// The class is set before `hasPermissions`, so the check and any request refer to this
		// plugin; while permissions are missing, nothing is executed on this call.
		permissionManager.setClazz(this.getClass());

		if(!permissionManager.hasPermissions()){
    		permissionManager.permissionrunUiThread();
    		return;
    	}else{

    		executeExternal(paramObject);
    	}

	}

	private void executeExternal(JSONObject paramObject){

		try {

			// Expects {"method": ..., "params": {...}}. A missing key throws JSONException, which
			// is only printed, so no event is sent; an unknown method is ignored.
			String method = paramObject.getString("method");
			JSONObject paramsObject = paramObject.getJSONObject("params");

			if(method.equals("isAccessible")){
				isAccessible(paramsObject.getString("appID"));
			}else if(method.equals("execExtAPI")){

				String recvID = paramsObject.getString("recvID");
				String appID = paramsObject.getString("appID");
				String apiname = paramsObject.getString("apiname");
				// The inner "params" is read as a string and passed to the target app without
				// parsing.
				String params = paramsObject.getString("params");

				execExtAPI(recvID, appID, apiname, params);

			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject){

		executeExternal(paramObject);
	}

	private String getCurPackageName(){

		ActivityManager am = (ActivityManager) getManager().getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the package of the top activity of the most recent running task, which is the app
		// currently in front.
		return am.getRunningTasks(1).get(0).topActivity.getPackageName();
	}



	 BroadcastReceiver receiver = new BroadcastReceiver() {

	        @Override
	         public void onReceive(Context context, Intent intent) {

	            Log.i("ExternalAPI", "ExternalAPI receiver RECEIVED!!!!");
	            // only the answer to a call this object sent is passed on
	            if(!pendingRecvIDs.remove(intent.getStringExtra("recvID"))) return;
	            // Removing the recvID means each pending call is forwarded at most once, and a
	            // second reply with the same ID is dropped.
	            JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("eventid", "onrecvdata");
					jsonObject.put("reason", "1");
					// The recvID is echoed so that script code can match this data to the
					// `execExtAPI` call that produced it.
					jsonObject.put("recvid", intent.getStringExtra("recvID"));
					jsonObject.put("recvdata", intent.getStringExtra("recvdata"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Native.SendDeviceEvent(getObjectId(), "_onrecvdata", jsonObject.toString());

	        }
	   };


	   /**
	    * Linear scan of `getInstalledApplications(0)` for an exact package-name match. It stops at
	    * the first hit, and an empty or unknown name yields false.
	    */
	   private boolean _isAccessible(String packagename){

		   boolean ret = false;

		   PackageManager pm = getManager().getActivity().getPackageManager();
		   List<ApplicationInfo> appList = pm.getInstalledApplications(0);

		   for (Iterator<ApplicationInfo> i = appList.iterator(); i.hasNext(); ){

				ApplicationInfo app = i.next();

				if(app.packageName.equals(packagename)){

					Log.i("ExternalAPI", "applist, " + app.packageName + " class name is : " + app.className + "\n uid is : " + app.uid);
					ret = true;
					break;
				}
		   }

		   return ret;
	   }

	   /**
	    * 해당 앱이 설치되어 있는지 여부를 확인한다.
	    *
	    * @param strApplicationID
	    *            확인할 애플리케이션의 ID
	    */
	   public void isAccessible(String strApplicationID) {

		   // The answer is delivered only as an event: "onsuccess" with reason "0" and empty
		   // recvid/recvdata, or "onerror" with code 1601.
		   boolean ret = _isAccessible(strApplicationID);
		   JSONObject jsonObject = new JSONObject();

		   if(ret){

				try {
					jsonObject.put("eventid", "onsuccess");
					jsonObject.put("reason", "0");
					jsonObject.put("recvid", "");
					jsonObject.put("recvdata", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Native.SendDeviceEvent(getObjectId(), "_onsuccess", jsonObject.toString());
		   }else{

			   try {
					jsonObject.put("eventid", "onerror");
					jsonObject.put("errorcode", "1601");
					jsonObject.put("errormsg", "external module is NOT accessible");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Native.SendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());
		   }

	   }

	   /**
	    * appID로 지정된 애플리케이션에 apiname 함수를 호출한다.
	    *
	    * @param recvID
	    * @param appID
	    * @param apiname
	    * @param params
	    */
	   public void execExtAPI(String recvID, String appID, String  apiname, String params) {

		   Log.i("ExternalAPI", "recvID=>" + recvID);
		   Log.i("ExternalAPI", "appID=>" + appID);
		   Log.i("ExternalAPI", "apiname=>" + apiname);
		   Log.i("ExternalAPI", "params=>" + params);
		   try {

				// For a package that is not installed, this sends error 1601, and nothing is
				// recorded or broadcast.
				if(!_isAccessible(appID)){//에러

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("eventid", "onerror");
					jsonObject.put("errorcode", "1601");
					jsonObject.put("errormsg", "external module is NOT accessible");
					Native.SendDeviceEvent(getObjectId(), "_onerror", jsonObject.toString());

					return ;
				}

				// This "onsuccess" (reason "1") is sent before the broadcast and only means the
				// call was dispatched; the data arrives later as "_onrecvdata".
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("eventid", "onsuccess");
				jsonObject.put("reason", "1");
				jsonObject.put("recvid", "");
				jsonObject.put("recvdata", "");
				Native.SendDeviceEvent(getObjectId(), "_onsuccess", jsonObject.toString());

				Intent callExtAPI = new Intent(appID+".extAPI");
				// `setPackage` restricts delivery to receivers inside `appID`.
				callExtAPI.setPackage(appID);
				// Tells the target app which action to reply on, matching the filter registered in
				// `init`.
				callExtAPI.putExtra("sender", getCurPackageName()+".extAPI");
				callExtAPI.putExtra("recvID", recvID);
				callExtAPI.putExtra("apiname", apiname);
				callExtAPI.putExtra("params", params);
				// The ID is recorded before sending, so a fast reply is not discarded by the
				// receiver's pending check. Reusing an ID that is still pending leaves a single
				// entry, so only one reply is forwarded.
				pendingRecvIDs.add(recvID);

				getManager().getActivity().sendBroadcast(callExtAPI);

		   } catch (JSONException e) {

			e.printStackTrace();
		}

	   }

}
