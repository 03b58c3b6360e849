/*
 * Geocodes through the Google Geocoding web service. getAddress turns a JSON request holding
 * latitude, longitude, result limit and locale into address results, and getCoordinates turns an
 * address string into a latitude/longitude pair. Both build a query URL, fetch the body with
 * getHttpInfo, parse it with org.json, and report success through the shared TalrifenMapEvent
 * instance; JSON, encoding and I/O failures become TalrifenMapException with code 1503.
 * getCoordinates keeps its result in the coodinates field rather than passing it to the event, so
 * callers read it with getCoodinates. createInstance must run before getInstance, which returns
 * null until then.
 */
package com.talrifen.view.googlemap;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalrifenMapService {
    
	private static final String LOG_TAG = "TalrifenMapService";

	private LatLng coodinates;

	public LatLng getCoodinates() {
		return coodinates;
	}

	public void setCoodinates(LatLng coodinates) {
		this.coodinates = coodinates;
	}
	
	private Context context;
	
    private static TalrifenMapService INSTANCE;

    private TalrifenMapEvent mapEventInstance;
    
    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized TalrifenMapService createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TalrifenMapService(context);
        }
        return INSTANCE;
    }
    
    public static synchronized TalrifenMapService getInstance() {
    	return INSTANCE;
	}

    public TalrifenMapService(Context context) {
        this.context = context;
    	mapEventInstance = TalrifenMapEvent.getInstance();   
    }
    
    /**
     * All four keys must be present and well typed, or JSONException is raised and rethrown with
     * code 1503.
     */
    public void getAddress(String params) throws TalrifenMapException { 
        try { 
        	JSONObject jsonObj = new JSONObject(params);
        	
        	double latitude = jsonObj.getDouble("nLatitude");
        	double longitude = jsonObj.getDouble("nLongitude");
        	int maxResultCount = jsonObj.getInt("nMaxResultCount");
        	String locale = jsonObj.getString("strLocale");
        	
			String language = checkLocale(locale);
			
        	// Locale.US keeps '.' as the decimal separator so the latlng pair is not split by a
        	// comma locale; %f prints six decimals, e.g. 37.5 becomes 37.500000.
        	String queryPage = String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&sensor=true&language=%s", latitude, longitude, language);
    		
        	// A non-200 reply yields an empty builder, and parsing an empty string throws
        	// JSONException, reported as 1503.
        	StringBuilder response = getHttpInfo(queryPage);

			JSONObject json = new JSONObject(response.toString());
			JSONArray results = json.getJSONArray("results");
			JSONArray addresses = new JSONArray();
			
			
			// Copies at most maxResultCount entries: five results with a limit of 2 copy indices 0
			// and 1. A limit of 0 copies none, and a negative limit never matches i, so every
			// result is copied.
			for(int i = 0; i<results.length(); i++) {
				if( i == maxResultCount ) {
					break;
				} else {
					addresses.put(i, results.get(i));
				}
			}

			LatLng location = new LatLng(latitude, longitude);

			mapEventInstance.onsuccess(TalrifenMapEvent.ONRECVSUCCESS_EVENT_TYPE, TalrifenMapEvent.ONRECV_EVENT_TYPE_EVENTID_TYPE,location,addresses);
        } catch (JSONException e) {
        	 throw new TalrifenMapException(e, 1503);
        }
    }
    
    @SuppressWarnings("deprecation")
	public void getCoordinates(String address) throws TalrifenMapException{
    	Double longitude = null;
    	Double latitude = null;
    	String encodedAddress = null;
    	
    	// Allows digits, Latin letters, Hangul jamo and syllables, space, comma and hyphen; '|' is
    	// also accepted because inside brackets it is literal. An empty address passes, since the
    	// class is repeated with *.
    	if(!address.matches("[0-9|a-z|A-Z|\u3131-\u314e|\u314f-\u3163|\uac00-\ud79d| |,|-]*")) {
    		throw new TalrifenMapException("특수문자있음", 1504);
    	}
    	
		try {
			encodedAddress = URLEncoder.encode(address, "UTF-8");
	    	String queryPage = String.format("https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=%s", encodedAddress);

	        StringBuilder response = getHttpInfo(queryPage);

	        JSONObject json = new JSONObject(response.toString());

	        JSONArray results = (JSONArray) json.get("results");
	        // Each pass overwrites the pair, so the last result wins: with three results, index
	        // 2's location is stored.
	        for(int i = 0; i<results.length(); i++ ) {
	        	JSONObject result = results.getJSONObject(i);
	        	JSONObject geometry = result.getJSONObject("geometry");
	        	JSONObject location = geometry.getJSONObject("location");
	        	longitude = location.getDouble("lng");
	        	latitude = location.getDouble("lat");
	        	Log.i(LOG_TAG, "lng : " + longitude + " lat : " + latitude);
	        }

	        String errorMessage = json.optString("error_message");
	        if(errorMessage.length() > 0){
	        	Log.i(LOG_TAG, "error_message : " + errorMessage);
	        }

	        // A missing "status" key throws JSONException here, even when results were parsed.
	        String status = json.get("status").toString();
	        if(status.length() > 0){
	        	Log.i(LOG_TAG, "status : " + status);
	        }

			if( results.length() > 0 ){
				LatLng coodinates = new LatLng(latitude,longitude);
				setCoodinates(coodinates);
				mapEventInstance.onsuccess(TalrifenMapEvent.ONRECVSUCCESS_EVENT_TYPE, TalrifenMapEvent.ONRECV_EVENT_TYPE_EVENTID_TYPE);
			}else {
				// Thrown inside the try but not caught by its handlers, so it reaches the caller
				// with this message.
				throw new TalrifenMapException("results count 0", 1503);
			}
		}catch (JSONException e) {
			 throw new TalrifenMapException(e, 1503);
		}catch (UnsupportedEncodingException e) {
			 throw new TalrifenMapException(e, 1503);
		}
    }
    
	@SuppressWarnings("deprecation")
	private String checkLocale(String locale) {
		String language = "";
		
		// 명시적으로 전달된 locale 은 값과 관계없이 "en" 으로 처리
		if((locale!= null && !locale.equals("undefined") ) == true) {
			language = "en";
		}
		else {

			// 시스템 locale 처리
			if(context.getResources().getConfiguration().locale.getCountry().equals("KR")) {
				language = "ko";
			} else if(context.getResources().getConfiguration().locale.getCountry().equals("US")) {
				language = "en";
			} else if(context.getResources().getConfiguration().locale.getCountry().equals("JP")) {
				language = "ja";
			} else {
				language = "en";
			}
		}
		
		return language;
		
	}
    
    private StringBuilder getHttpInfo(String queryPage) throws TalrifenMapException {
    	StringBuilder result = new StringBuilder();
    	
		try {
			URL url = new URL(queryPage) ;
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();

			if (connect != null) {
				// Limits only the connect phase to 1000 ms; no read timeout is set here.
				connect.setConnectTimeout(1000);
				connect.setUseCaches(false);

				if (connect.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(
									connect.getInputStream()));
					while (true) {
						String line = br.readLine();
						if (line == null)
							break;
						// Each line is appended with a trailing newline, which the JSON parser
						// treats as whitespace.
						result.append(line + "\n");
					}

					br.close();
				}
				connect.disconnect();
			}
		} catch (MalformedURLException e) {
			throw new TalrifenMapException(e, 1503);
		} catch (IOException e) {
			throw new TalrifenMapException(e, 1503);
		}
		
		return result;
    }
}
