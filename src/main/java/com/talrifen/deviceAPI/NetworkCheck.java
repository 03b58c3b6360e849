/*
 * Answers two network queries from the native side: isReachable, a single HTTP GET to a URL, and
 * watchStart/watchStop, a periodic report of the connection type. execute checks permissions, then
 * executeNetwork dispatches on the "method" key. Results go out through Native.SendDeviceEvent as
 * _onrecvsuccess with availabletype and timestamp, or as _onrecverror with errorcode and errormsg.
 * The reachability check runs on its own thread; the watch runs on the Timer in timer, which
 * watchStop and release cancel.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCheck extends TalrifenPlugin {
	private static final String LOG_TAG = "NetworkCheck";
	private ConnectivityManager connectivityManager;
	/**
	 * At most one watch timer, because watchStart stops the previous one first.
	 */
	public Timer timer = null;	
	
	public NetworkCheck(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject paramObject) {
		
	}

	@Override
	public void release(JSONObject paramObject) {
		watchStop();
	}

	@Override
	public void execute(String method, JSONObject paramObject) {
		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		
		if(!permissionManager.hasPermissions())
			permissionManager.permissionrunUiThread();
		else
			executeNetwork(paramObject);
		
		
	}

	/**
	 * A missing params or url leaves the value empty and the call still goes ahead; a missing
	 * "method" key is only printed.
	 */
	private void executeNetwork(JSONObject paramObject) {
		String method;
		try {
			method = paramObject.getString("method");
			if(method.equals("isReachable"))
			{
				String uri = "";	
				try {
					JSONObject params = paramObject.getJSONObject("params");
					uri = params.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				isReachable(uri);
			}
			else if(method.equals("watchStart"))
			{
				String time = "";
				try {
					JSONObject params = paramObject.getJSONObject("params");
					time = params.getString("target");
				} catch (JSONException e) {
					e.printStackTrace();
				}						
				// A missing, non-numeric, zero or negative target is answered with error 00001.
				try {
					watchStart(time);
				} catch (IllegalArgumentException e) {
					errorSend("00001", "parameter error");
				}
			}
			else if(method.equals("watchStop"))
			{
				watchStop();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPermissionGranted(JSONObject paramObject) {
		executeNetwork(paramObject);
	}
	
	private void isReachable(String uri)
	{
		Log.w(LOG_TAG, "uri:"+uri);
		
		connectivityManager = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The request blocks, so it runs on its own thread, not the UI thread.
		new Callrun(uri).start();
		
	}
	
	private class Callrun extends Thread
	{
		private String uri = "";
		public Callrun(String uri) {
			this.uri = uri;
		}

		@Override
		public void run() {
			JSONObject paramObj = new JSONObject();			
			String requestUri = "";
			
        	if(!uri.startsWith("http://") && !uri.startsWith("https://"))
        	{
        		requestUri = ("http://"+uri);
        	}
        	else
        	{
        		requestUri = uri;
        	}
        	
			HttpURLConnection conn= null;
        	try
        	{
        		URL url = new URL(requestUri);
            	// URL에 접속한다
        		conn = (HttpURLConnection) url.openConnection();
        		// HttpURLConnection 을 통해 불러오기
        		conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(8000);
				conn.connect();
        		
        		
        		int responsecode =	conn.getResponseCode();
        		
        		try {
        			paramObj.put("timestamp", System.currentTimeMillis());
        			// availabletype is 2 for Wi-Fi and 1 for anything else, including no active
        			// network. isWifiActive relies on connectivityManager, set in isReachable.
        			if(isWifiActive())
        				paramObj.put("availabletype", 2);
        			else
        				paramObj.put("availabletype", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		if(responsecode == HttpURLConnection.HTTP_OK)
        		{
        			Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess", paramObj.toString());
        		}
        		else
        		{
        			errorSend("6001","Not Reachable");
        		}
        		
        	}
        	catch(IOException ex)
        	{
        		errorSend("6001","Not Reachable");	
        	}
        	finally
        	{
        		if(conn != null)
        			conn.disconnect();
        	}			
			// Thread.run with no target does nothing.
			super.run();
		}
	}
	/**
	 * True only when the active network's type name is "WIFI"; mobile or no active network gives
	 * false.
	 */
	public boolean isWifiActive() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		
	    if (info != null) {
	    	String type = info.getTypeName();
	    	
	    	if(type.equals("WIFI")) return true;
	    	else return false;
	    }
	    
	    return false;
	}
	/**
	 * Example: "5000" stops any running watch, then reports the network state at once and every 5
	 * s after. NumberFormatException is an IllegalArgumentException, so executeNetwork catches it
	 * too.
	 */
	public void watchStart(String strTime)
	{
		watchStop();
		int nTime = Integer.valueOf(strTime);
		if(timer == null)
			timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				NetworkChecking();
			}}, 0, nTime);
	}
	
	/**
	 * Does nothing without a timer, so release can call it at any time.
	 */
	public void watchStop()
	{
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	/**
	 * Runs on the Timer thread. If mobile and Wi-Fi are both connected, the Wi-Fi check comes
	 * later and state is 2; neither gives 0. A report is sent on every tick, whether or not the
	 * state changed.
	 */
	public void NetworkChecking()
	{
		 //mobile , wifi 접근으로 판별 한다.
		int state = 0;
		ConnectivityManager manager = (ConnectivityManager) getManager().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobile = (networkInfo != null ? networkInfo.isConnected() : false);
		// mobile 연결 여부 체크

		networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifi = (networkInfo != null ? networkInfo.isConnected() : false);
		// wifi 연결 여부 체크
		
		if(isMobile) state = 1;
		if(isWifi) state = 2;
		if(!isMobile && !isWifi) state = 0;
		
		
		 try {
			 JSONObject paramObj = new JSONObject();
			paramObj.put("availabletype" , state);
			paramObj.put("timestamp", System.currentTimeMillis());
			Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess", paramObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Codes are sent as strings, e.g. {"errorcode":"6001","errormsg":"Not Reachable"}; the event
	 * is sent even if building the object failed.
	 */
	public void errorSend(String errcode,String msg) {
		JSONObject paramsObj = new JSONObject();
		try {
			paramsObj.putOpt("errorcode", errcode);
			paramsObj.putOpt("errormsg", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Native.SendDeviceEvent(getObjectId(), "_onrecverror", paramsObj.toString());
	}
	
}
