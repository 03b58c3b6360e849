/*
 * Builds JSON payloads for map events and errors and forwards each one through
 * Native.SendWapperEvent with the stored handle, the event name "_on_plugin_event" and the plugin
 * name "GoogleMap". One shared instance is created by createInstance and fetched by getInstance.
 * The map manager gives it the native handle and the current map view. The three onsuccess
 * overloads all funnel into the four-argument form, where eventType decides which fields are
 * written, and onerror turns a code into a message. Load and center-change events read view mode
 * and zoom from the map view, so setMapView must be called before those events fire.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.talrifen.Native;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenMapEvent {

	private final static String LOG_TAG = "TalrifenMapEvent";

    /**
     * Native handle sent with every event; it stays 0 until setHandle is called.
     */
    private long handle;
    private Context context;
    private TalrifenMapView mapView;
    public static final int ONLOAD_EVENT_TYPE = 0;
	public static final int ONRECVSUCCESS_EVENT_TYPE = 1;
	public static final int ONCENTERCHANGE_EVENT_TYPE = 2;
	public static final int ONCLICIK_EVENT_TYPE = 3;
	public static final int ONDRAG_EVENT_TYPE = 4;
	
	public static final String ONLOAD_EVENTID_TYPE = "onload";
	public static final String ONCENTERCHANGE_EVENTID_TYPE = "oncenterchanged";
	public static final String ONCLICIK_EVENTID_TYPE = "onclick";
	public static final String ONMAPDRAGSTART_EVENTID_TYPE = "onmapdragstart";
	public static final String ONMAPDRAG_EVENTID_TYPE = "onmapdrag";
	public static final String ONMAPDRAGEND_EVENTID_TYPE = "onmapdragend";
	public static final String ONRECV_EVENT_TYPE_EVENTID_TYPE = "onrecvsuccess";

	/**
	 * Stays null until createInstance runs, so getInstance returns null before then.
	 */
	private static TalrifenMapEvent INSTANCE = null;

	/**
	 * Only the first call's context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized TalrifenMapEvent createInstance(Context context){
		if(INSTANCE == null){
			TalrifenMapEvent.INSTANCE = new TalrifenMapEvent(context);
		}
		return TalrifenMapEvent.INSTANCE;
	}

	public static synchronized TalrifenMapEvent getInstance() {
		return INSTANCE;
	}

	public TalrifenMapEvent(Context context){
		this.context = context;
	}
	
	public void setHandle(long handle){
		this.handle = handle;
	}
    /**
     * If centerPosition is null, centerLocation stays an empty object. For example,
     * onsuccess(ONCLICIK_EVENT_TYPE, "onclick", new LatLng(1.5, 2.5)) sends
     * {"eventid":"onclick","location":{"latitude":1.5,"longitude":2.5}}.
     */
    public void onsuccess(int eventType, String eventId, LatLng centerPosition,
    		JSONArray addresses) {
    	
    	JSONObject jsonObject = new JSONObject();
    	JSONObject centerLocation = new JSONObject();
    	JSONObject coordinates = new JSONObject();
		try {
			if(centerPosition != null){
				centerLocation.put("latitude", centerPosition.latitude);
				centerLocation.put("longitude", centerPosition.longitude);
			}
			switch (eventType) {
			case ONLOAD_EVENT_TYPE:
			case ONCENTERCHANGE_EVENT_TYPE:
				jsonObject.put("eventid", eventId);
				jsonObject.put("centerlocation", centerLocation);
				// For load and center-change events, coordinates is always sent as an empty
				// object; only the receive-success branch fills it.
				jsonObject.put("coordinates", coordinates);
				jsonObject.put("viewmode", mapView.GetViewMode());
				jsonObject.put("zoomlevel", mapView.GetZoomLevel());
				// Putting a null value with org.json removes the key, so the two shorter overloads
				// send no "addresses" field.
				jsonObject.put("addresses", addresses);
				break;
			case ONCLICIK_EVENT_TYPE:
			case ONDRAG_EVENT_TYPE:
				jsonObject.put("eventid", eventId);
				jsonObject.put("location", centerLocation);
				break;
			case ONRECVSUCCESS_EVENT_TYPE:
				// Copies the coordinates last stored by TalrifenMapService.
				if(TalrifenMapService.getInstance().getCoodinates() != null){
					coordinates.put("latitude", TalrifenMapService.getInstance().getCoodinates().latitude);
					coordinates.put("longitude", TalrifenMapService.getInstance().getCoodinates().longitude);
				}
				jsonObject.put("eventid", eventId);
				jsonObject.put("centerlocation", centerLocation);
				jsonObject.put("coordinates", coordinates);
				jsonObject.put("viewmode", 0);
				jsonObject.put("zoomlevel", 0);
				jsonObject.put("addresses", addresses);
				break;
			// An unknown eventType still sends an event, with the empty payload "{}".
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
		Native.SendWapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
    }
    
    public void onsuccess(int eventType, String eventId, LatLng centerPosition) {
    	onsuccess(eventType, eventId, centerPosition, null);
    }
	
    public void onsuccess(int eventType, String eventId ) {
    	onsuccess(eventType, eventId, null, null);
    }
    
    /**
     * Only codes 1503 and 1504 fill in fields; any other code sends "{}".
     */
    public void onerror(int errorCode ) {
    	
    	JSONObject jsonObject = new JSONObject();
		try {
			switch (errorCode) {
			case 1503:
				jsonObject.put("eventid", "onerror");
				jsonObject.put("errorcode", 1503);
				jsonObject.put("errormsg", "Device provider disable");
				break;
			case 1504:
				jsonObject.put("eventid", "onerror");
				jsonObject.put("errorcode", 1504);
				jsonObject.put("errormsg", "Irregular Expression error");
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "jsonObject : " + jsonObject.toString());
    	Native.SendWapperEvent(handle, "_on_plugin_event", "GoogleMap", jsonObject.toString());
    }
    
    public void setMapView(TalrifenMapView mapView){
    	this.mapView = mapView;
    }

}
