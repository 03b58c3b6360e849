/*
 * Serves location requests from the native side in two modes: a one-shot getCurrentPosition and a
 * periodic watchStart, which watchStop ends. execute checks permissions, then executeGeoListener
 * records the mode in method and starts a request. Callrun, posted to the UI thread, registers a
 * LocationListener on every enabled provider and starts a Timer. The listeners store the newest
 * fix through synchronized setters, and the timer thread sends it with a Compass heading as a
 * _onrecvsuccess event, or sends _onrecverror. While mHeading is set, both start methods return at
 * once; the stop methods release listeners and compass and clear position, so a late tick sends
 * nothing.
 */
package com.talrifen.deviceAPI;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.talrifen.Native;
import com.talrifen.permission.TalrifenPermissionManager;
import com.talrifen.plugin.TalrifenPlugin;
import com.talrifen.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoListener extends TalrifenPlugin {
	private static final String LOG_TAG = "GeoListener";
	/**
	 * Compass created for each request. While it is non-null getCurrentLocation and watchStart
	 * return at once, so only one request of either mode runs at a time; sendLocationJs reads its
	 * heading.
	 */
	private Compass mHeading = null;
	private LocationManager mLocMwatchStart = null;
	private LocationManager mLocMGetCurrentPosition = null;
	private Location mLocationWatchStartLoc = null;
	private Location mGetCurrentPositionLoc = null;
	private String mSourcestypeWatchStart = "";
	private String mSourcestypeGetCurrentPosition = "";
	/**
	 * Enabled providers captured by watchStart; once non-null, sendLocationInfo falls back to last
	 * known locations when no fix has arrived.
	 */
	List<String> mWatchStartLastProvider = null;
	private Timer timer = null;
	/**
	 * Response object reused for every send of the current request, with coords, sourcetype and
	 * timestamp overwritten each time; null means no request is active.
	 */
	private JSONObject position = null;
	/**
	 * Static, so shared by every GeoListener instance; holds the parsed Accuracy value.
	 */
	private static int m_nAccury = 0;
	private Thread thread = null;
	/**
	 * Mode name that Callrun reads when it runs on the UI thread to choose its branch.
	 */
	private String method = null;
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	public GeoListener(String objectId) {
		super(objectId);
	}

	@Override
	public void init(JSONObject paramObject) {
	}

	@Override
	public void release(JSONObject paramObject) {
	}

	/**
	 * The method argument is not used; the mode comes from the "method" key of paramObject.
	 * Without permissions the permission manager takes over, and onPermissionGranted later runs
	 * executeGeoListener with the object it receives.
	 */
	@Override
	public void execute(String method, JSONObject paramObject) {

		TalrifenPermissionManager permissionManager = TalrifenPermissionManager.getInstance();
		permissionManager.setClazz(this.getClass());
		
		if(!permissionManager.hasPermissions())
			permissionManager.permissionrunUiThread();
		else
			executeGeoListener(paramObject);
	}
	
	/**
	 * Expects {"method": ..., "params": {...}}. A missing key throws JSONException, which is only
	 * printed, so no event reaches the caller; an unknown method does nothing.
	 */
	private void executeGeoListener(JSONObject paramObject) {
		String method;
		try {
			method = paramObject.getString("method");
			if(method.equals("getCurrentPosition"))
			{
				String enableHighAccuracy = "";			
				String timeout = "";
				
				setMethod("getCurrentPosition");
				
				JSONObject params = paramObject.getJSONObject("params");				
				enableHighAccuracy =params.getString("Accuracy");
				timeout = params.getString("Timeout");
				
				getCurrentLocation(enableHighAccuracy,timeout);
			
			}
			else if(method.equals("watchStart")) 
			{
				String intervalTime = "";
				String accuracy = "";
				
				setMethod("watchStart");
				
				JSONObject params = paramObject.getJSONObject("params");
				intervalTime = params.getString("IntervalTime");				
				accuracy = params.getString("Accuracy");
				
				watchStart(intervalTime,accuracy);
				
			}
			else if(method.equals("watchStop")) stopWatchStart();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}

	@Override
	public void onPermissionGranted(JSONObject paramObject) 
	{
		executeGeoListener(paramObject);
	}
	
	public static int _count = 1;
	/**
	 * Only GPS is checked, so with GPS off this reports error 4003 even if other providers are
	 * enabled. The compass is started later by Callrun, not here, and _count is reset so the
	 * timeout counts from this request.
	 */
	private void getCurrentLocation(String accuracy,String time)
	{
		if(mHeading != null) return;
		mLocMGetCurrentPosition = (LocationManager) getManager().getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		if (!mLocMGetCurrentPosition.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// gps provider disalbe
			Log.d(LOG_TAG, " GPS Off");
			errorevent("provider", 2);
			return;
		}
		position = new JSONObject();
		
		// The value must be a decimal integer. NumberFormatException is not a JSONException, so
		// the catch in executeGeoListener does not absorb it. It is read before mHeading is set, so
		// a bad value leaves no request running.
		m_nAccury = Integer.valueOf(accuracy);
		mHeading = new Compass(getManager().getActivity());
		
		List<String> providers  = mLocMGetCurrentPosition.getProviders(true);
		Log.d(LOG_TAG,"provider      ====>  " + providers.size());
		_count = 1;
		callrunUiThread(providers,time);
	}

	/**
	 * strTime is the send period in ms, and strAccuracy must parse as an int. The provider list is
	 * kept in mWatchStartLastProvider and is the same list Callrun iterates.
	 */
	private void watchStart(String strTime,String strAccuracy)
	{
		if(mHeading != null)return;
		mLocMwatchStart = (LocationManager) getManager().getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (!mLocMwatchStart.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// gps provider disalbe
			Log.d(LOG_TAG, " GPS Off");
			errorevent("provider", 2);
			return;
		}
		
		position = new JSONObject();
		
				
		m_nAccury = Integer.valueOf(strAccuracy);
		
		mHeading = new Compass(getManager().getActivity());
		
		mWatchStartLastProvider = mLocMwatchStart.getProviders(true);
		mHeading.Start();
		callrunUiThread(mWatchStartLastProvider,strTime);
	}
	
	/**
	 * Synchronized like sendLocationInfo, so a send in progress finishes before position is
	 * cleared; each step is guarded, so with no active watch nothing happens.
	 */
	private synchronized void stopWatchStart()
	{
		if(mLocMwatchStart != null)
		{
			mLocMwatchStart.removeUpdates(WatchStartLocListener);
			mLocMwatchStart = null;
		}
		
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		if(mHeading != null && Compass.mSensorManager != null)
		{
			mHeading.Stop();
			mHeading = null;
		}
		if(position != null)
			position = null;
	}

	/**
	 * With a fix, sends it. Without one, and only after watchStart has run, tries the last known
	 * GPS location, then network, tagged "1" and "2"; if neither exists nothing is sent.
	 */
	public synchronized void sendLocationInfo(Location loc, String sourcesType) {
		// A timer tick that began before a stop finds position cleared and sends nothing.
		if (position == null) return;
		if (loc != null) {
			Log.d(LOG_TAG,"get cur loc");
			// 위치값이 존재하면.
			sendLocationJs(loc, sourcesType);
		} else if(mWatchStartLastProvider != null){
			Log.d(LOG_TAG,"get watch loc");
			// 위치 정보를 이용할 수 없을 때. 마지막 위치 값을 이용하자.
			Location lastLocation = null;
			String lastSourceType = "";
			lastLocation = mLocMwatchStart.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(lastLocation == null)
			{
				lastLocation = mLocMwatchStart.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(lastLocation != null)
					lastSourceType = "2";
			}
			else
				lastSourceType = "1";
			if(lastLocation != null)
				sendLocationJs(lastLocation,lastSourceType);
		}
	}

	/**
	 * Called from sendLocationInfo, which holds the lock and has checked that position is
	 * non-null; mHeading must also be set. altitudeaccuracy is always the string "0".
	 */
	public void sendLocationJs(Location loc,String type) {
		JSONObject coords = new JSONObject();
		float heading = mHeading.getHeading();
		
		Log.i(LOG_TAG, "latitude : " + loc.getLatitude() + " longitude : " + loc.getLongitude() + " "
				+ "altitude : " + loc.getAltitude() + " "
				+ "heading : " + heading + " "
				+ "speed : " + loc.getSpeed());
		try {
			coords.put("latitude", loc.getLatitude());
			coords.put("longitude", loc.getLongitude());
			coords.put("altitude", loc.getAltitude());
			coords.put("heading", heading);
			coords.put("speed", loc.getSpeed());
			coords.put("accuracy", loc.getAccuracy());
			coords.put("altitudeaccuracy", "0");
			position.put("coords", coords);
			position.put("sourcetype",type);
						
			if(type.equals("2"))
			{
				//위치 현재시간 : System.currentTimeMillis() 를 사용한다.
				position.put("timestamp", System.currentTimeMillis());
			}
			else
			{
			position.put("timestamp", loc.getTime());
			}
			Native.SendDeviceEvent(getObjectId(), "_onrecvsuccess", position.toString());

		} catch (JSONException e) {

		}

	}
	
	/**
	 * Extends Thread but is never started: callrunUiThread posts it as a Runnable, so run executes
	 * on the UI thread. Location callbacks therefore arrive on the main thread, while the Timer
	 * tasks it creates run on their own thread.
	 */
	private class Callrun extends Thread
	{
		private List<String> providers = null;
		private String time = "";
		public Callrun(List<String> providers,String time) {
			this.providers = providers;
			this.time = time;
		}

		@Override
		public void run() {
			//위치 정보를 가져옵니다.
			
			if(getMethod().equals("getCurrentPosition"))
			{
				mHeading.Start();
				// With no enabled provider, or a manager already cleared by a stop, error 4003 is
				// sent and no timer starts.
				if(providers.size() > 0 && mLocMGetCurrentPosition != null )
				{
					for (String provider : providers) {
						mLocMGetCurrentPosition.requestLocationUpdates(provider, 0, 0, GetCurrentPositionListener);
					}
				}
				else
				{
					errorevent("provider", 2);
					return;
				}					
				
				
				
				// The first tick comes after 200 ms, then one every 200 ms. Timeout is compared
				// against _count * 200, so Timeout "3000" fails on tick 16, about 3.2 s after
				// start.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						if(mGetCurrentPositionLoc != null)
						{
							Log.d(LOG_TAG,"Success get location=>" + mGetCurrentPositionLoc);
							sendLocationInfo(mGetCurrentPositionLoc,
							mSourcestypeGetCurrentPosition);
							// stopGetCurrentPosition removes the listener, stops the compass and
							// clears the stored fix and position; this.cancel ends only this task.
							stopGetCurrentPosition();
							this.cancel();
							Log.d(LOG_TAG,"Success get location END");
						}
						if(_count * 200 > Integer.valueOf(time))
						{
							Log.d(LOG_TAG,"Fail get location");
							errorevent("provider", 3);
							stopGetCurrentPosition();
							this.cancel();
							 Log.d(LOG_TAG,"Fail get location END");
						}
						_count++;
						
					}
				}, 200, 200);
			}
			else if(getMethod().equals("watchStart"))
			{
				// providers and mWatchStartLastProvider are the same list here, since watchStart
				// passes that list in.
				if(mWatchStartLastProvider.size() >0 && mLocMwatchStart != null)
				{
					for (String provider : providers) {
						mLocMwatchStart.requestLocationUpdates(provider, 0, 0,WatchStartLocListener);
					}
				}else
				{
					// The timer still starts, so sendLocationInfo falls back to last known
					// locations.
					errorevent("provider", 2);
				}
				
				// First send at once, then every time ms; Long.parseLong throws on non-numeric
				// input, and Timer.schedule rejects a period of zero or less.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					public void run() {
						sendLocationInfo(mLocationWatchStartLoc, mSourcestypeWatchStart);
					}}, 0 ,Long.parseLong(time));
				
			}else
			{
				Log.d(LOG_TAG,"error");
			}	
			
	
			// Thread.run with no target does nothing.
			super.run();
		}
	}
	
	/**
	 * providers and time are captured now; method is read only when Callrun runs.
	 */
	public void callrunUiThread(List<String> providers,String time)
	{
		getManager().getActivity().runOnUiThread(new Callrun(providers,time));
	}
	/**
	 * Maps 0, 1 and 2 to low, medium and high accuracy; any other value leaves the Criteria
	 * default. Altitude, bearing and speed are required, cost is allowed and low power is asked
	 * for whatever the accuracy.
	 */
	public Criteria getCriteria(int nAccuracy)
	{
		// 접근 방법 설정
		// 저전력(ACCURACY_LOW), 고전력(ACCURACY_HIGH), 중전력(ACCURACY_MEDIUM)
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(true);	//고도
		criteria.setBearingRequired(true);	//방향
		criteria.setSpeedRequired(true);	//속도
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);

		switch (nAccuracy) {
		case 0:
			criteria.setAccuracy(Criteria.ACCURACY_LOW);
			break;
		case 1:
			criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			break;
		case 2:
			try{
			criteria.setAccuracy(Criteria.ACCURACY_HIGH);
			}
			catch(Exception e)
			{
			}
			break;
		}
		return criteria;
	}
	/**
	 * Releases what either mode may hold: both managers' listeners, the compass and the pending
	 * fix, then clears position. The timer is not cancelled; the one-shot task cancels itself
	 * after calling this.
	 */
	public synchronized void stopGetCurrentPosition(){
		if(thread != null)
		{
			thread.interrupt();
			thread = null;
		}
		
		
		if(mLocMwatchStart != null)
		{
			mLocMwatchStart.removeUpdates(WatchStartLocListener);
			mLocMwatchStart = null;
		}	
		
		
		if(mLocMGetCurrentPosition != null)
		{
			mLocMGetCurrentPosition.removeUpdates(GetCurrentPositionListener);
			mLocMGetCurrentPosition = null;
		}
		if(mGetCurrentPositionLoc != null)
			mGetCurrentPositionLoc = null;
		if(mHeading != null && Compass.mSensorManager != null)
		{
			mHeading.Stop();
			mHeading = null;
		}
		if(position != null)
			position = null;
	}
	/**
	 * Each new watch fix replaces the last, so a timer tick sends only the latest.
	 */
	public synchronized void successWatchStart(Location loc,String sourcetype)
	{
		mLocationWatchStartLoc = loc;
		mSourcestypeWatchStart = sourcetype;
	}
	
	/**
	 * The 200 ms timer sends the first fix it sees here, then stopGetCurrentPosition clears it.
	 */
	public synchronized void successGetCurrentPosition(Location loc,String sourcetype)
	{
		mGetCurrentPositionLoc = loc;
		mSourcestypeGetCurrentPosition = sourcetype;
	}

	/**
	 * Example: code 3 sends {"errorcode":4002,"errormsg":"Time out"}. A code outside 0 to 3 sends
	 * errorcode 0 with an empty message, and provider is not put in the payload.
	 */
	public void errorevent(String provider, int code) {
		JSONObject paramObj = new JSONObject();
		// 0, 1 : provider status, 2 : Device Provider Off, 3 : timeout
		String errorMsg = "";
		int errorCode = 0;
		try {
			// Codes 0 and 1 are LocationProvider.OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE,
			// passed straight from onStatusChanged.
			switch (code) {
			case 0:
				errorCode = 4001;
				errorMsg = "Position unavailable";
				break;
			case 1:
				errorCode = 4001;
				errorMsg = "Position unavailable";
				break;
			case 2:
				errorCode = 4003;
				errorMsg = "Device provider disable";
				break;
			case 3:
				errorCode = 4002;
				errorMsg = "Time out";
				break;
			}
			paramObj.put("errorcode", errorCode);
			paramObj.put("errormsg", errorMsg);
			Native.SendDeviceEvent(getObjectId(), "_onrecverror", paramObj.toString());

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	/**
	 * Whenever any provider is enabled or disabled, this re-requests updates from every provider
	 * enabled at that moment.
	 */
	LocationListener WatchStartLocListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
				errorevent(provider, status);
		}

		public void onProviderEnabled(String provider) {
			List<String> enabledProviders  = mLocMwatchStart.getProviders(true);
			Log.d(LOG_TAG," enabledProviders provider : " + enabledProviders.size());
			for(String prov : enabledProviders)
			{
				mLocMwatchStart.requestLocationUpdates(prov, 0, 0,WatchStartLocListener);
			}
		}

		public void onProviderDisabled(String provider) {
			List<String> enabledProviders  = mLocMwatchStart.getProviders(true);
			Log.d(LOG_TAG," enabledProviders provider : " + enabledProviders.size());
			for(String prov : enabledProviders)
			{
				mLocMwatchStart.requestLocationUpdates(prov, 0, 0,WatchStartLocListener);
			}
		}

		// Source type "2" for network fixes, "1" for any other provider, GPS included.
		public void onLocationChanged(final Location location) {
			if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				mSourcestypeWatchStart = "2";
			else
				mSourcestypeWatchStart = "1";
			successWatchStart(location,mSourcestypeWatchStart);
		}
	};

	
	/**
	 * Ignores providers being switched on or off; status outages are reported as error 4001.
	 */
	LocationListener GetCurrentPositionListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE)
			{
				errorevent(provider, status);
			}
		}
	
		public void onProviderEnabled(String provider) {			
		}
	
		public void onProviderDisabled(String provider) {			
		}
	
		public void onLocationChanged(final Location location) {
			if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				mSourcestypeGetCurrentPosition = "2";
			else
				mSourcestypeGetCurrentPosition = "1";
			successGetCurrentPosition(location,mSourcestypeGetCurrentPosition);
		}
	};

}
