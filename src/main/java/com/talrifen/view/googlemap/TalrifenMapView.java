/*
 * Bridges script calls to a map fragment. LoadHandler reads the sensor flag and start position,
 * then asks the fragment for the map. onMapReady applies every setting and pending overlay
 * collected so far and registers the listeners that report clicks, drags and centre changes
 * through TalrifenMapEvent. Each setter stores its value and, once the map exists, also applies
 * it, so a setting made before the map is ready ends up the same as one made after. Overlays sit
 * in one map keyed by item and name, holding their options until drawn and the drawn object
 * afterwards.
 */
package com.talrifen.view.googlemap;

import android.annotation.SuppressLint;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the map fragment from the script's JSON (load, Marker, Polyline, Polygon, Circle,
 * removeItem) and the map properties. Until the map is ready the settings and overlays are kept
 * here and applied when it arrives. Positions come as "nLatitude"/"nLongitude" and overlays are
 * named by "itemname" (removeItem's item is the method name: Marker, Polyline, Polygon, Circle).
 */
public class TalrifenMapView implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
		GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {
	private final SupportMapFragment mapFragment;
	private final FragmentActivity activity;

	/**
	 * Null until onMapReady and again after destroy; every setter checks it before touching the
	 * map.
	 */
	private GoogleMap map = null;
	/**
	 * Start position from load, replaced on each camera idle; GetCenterLocation reads it while
	 * there is no map.
	 */
	private LatLng center = new LatLng(0, 0);
	private boolean useSensor = false;
	/**
	 * True only from a gesture-started camera move to the next idle, and it gates the three drag
	 * events.
	 */
	private boolean dragging = false;

	private int viewMode = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * Used by onMapReady only when SetZoomLevel did not run earlier; 0 is the widest zoom.
	 */
	private int zoomLevel = 0;
	private boolean showZoom = true;
	private boolean showNavigator = true;
	private boolean showCompass = true;
	private boolean scrollGestures = true;
	private boolean allGestures = true;

	/** "item:itemname" to the overlay's options before the map is ready, to the overlay after. */
	private final Map<String, Object> items = new HashMap<String, Object>();

	public TalrifenMapView(SupportMapFragment mapFragment, FragmentActivity activity, TalrifenMapManager owner) {
		this.mapFragment = mapFragment;
		this.activity = activity;
	}

	public void LoadHandler(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// optBoolean gives false when the key is absent.
			useSensor = jsonObj.optBoolean("bUseSensor");
			// A missing nLatitude or nLongitude throws here, leaving center as it was while
			// useSensor is already set.
			center = position(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even when the JSON fails, so the map still loads with the values held so far.
		mapFragment.getMapAsync(this);
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setMapType(viewMode);
		// The camera moves before the stored overlays are drawn below.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoomLevel));
		map.getUiSettings().setZoomControlsEnabled(showZoom);
		map.getUiSettings().setMapToolbarEnabled(showNavigator);
		map.getUiSettings().setCompassEnabled(showCompass);
		map.getUiSettings().setAllGesturesEnabled(allGestures);
		map.getUiSettings().setScrollGesturesEnabled(scrollGestures);
		// load asks for the location permission first when the sensor is used
		map.setMyLocationEnabled(useSensor);
		// setValue swaps each stored options object for its drawn overlay without changing the
		// map's keys, so doing it during iteration is allowed.
		for (Map.Entry<String, Object> item : items.entrySet()) {
			item.setValue(draw(item.getValue()));
		}
		map.setOnMapClickListener(this);
		map.setOnCameraMoveStartedListener(this);
		map.setOnCameraMoveListener(this);
		map.setOnCameraIdleListener(this);
		// The load event reports the start centre, not the camera's target.
		TalrifenMapEvent.getInstance().onsuccess(TalrifenMapEvent.ONLOAD_EVENT_TYPE, TalrifenMapEvent.ONLOAD_EVENTID_TYPE, center);
	}

	@Override
	public void onMapClick(LatLng latLng) {
		TalrifenMapEvent.getInstance().onsuccess(TalrifenMapEvent.ONCLICIK_EVENT_TYPE, TalrifenMapEvent.ONCLICIK_EVENTID_TYPE, latLng);
	}

	@Override
	public void onCameraMoveStarted(int reason) {
		// Only user gestures count; a move started by the API or an animation sets dragging back
		// to false.
		dragging = reason == REASON_GESTURE;
		if (dragging) {
			TalrifenMapEvent.getInstance().onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, TalrifenMapEvent.ONMAPDRAGSTART_EVENTID_TYPE, map.getCameraPosition().target);
		}
	}

	@Override
	public void onCameraMove() {
		if (dragging) {
			TalrifenMapEvent.getInstance().onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, TalrifenMapEvent.ONMAPDRAG_EVENTID_TYPE, map.getCameraPosition().target);
		}
	}

	@Override
	public void onCameraIdle() {
		// The centre is refreshed on every idle, dragged or not.
		center = map.getCameraPosition().target;
		if (dragging) {
			dragging = false;
			TalrifenMapEvent.getInstance().onsuccess(TalrifenMapEvent.ONDRAG_EVENT_TYPE, TalrifenMapEvent.ONMAPDRAGEND_EVENTID_TYPE, center);
		}
		// Fires after every settled move, including moves made by SetZoomLevel.
		TalrifenMapEvent.getInstance().onsuccess(TalrifenMapEvent.ONCENTERCHANGE_EVENT_TYPE, TalrifenMapEvent.ONCENTERCHANGE_EVENTID_TYPE, center);
	}

	public void MakerHandler(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A missing itemname throws, so nothing is added and any earlier overlay of that name
			// stays.
			addItem("Marker", jsonObj.getString("itemname"), new MarkerOptions().position(position(jsonObj)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void PolylineHandler(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			addItem("Polyline", jsonObj.getString("itemname"), new PolylineOptions().addAll(positions(jsonObj)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void PolygonHandler(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			addItem("Polygon", jsonObj.getString("itemname"), new PolygonOptions().addAll(positions(jsonObj)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void CircleHandler(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// nRadius goes to CircleOptions.radius, which takes metres.
			addItem("Circle", jsonObj.getString("itemname"),
					new CircleOptions().center(position(jsonObj)).radius(jsonObj.getDouble("nRadius")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An overlay of the same item and name replaces the earlier one.
	 */
	private void addItem(String item, String itemName, Object options) {
		// Removing first means, for example, a second MakerHandler with itemname "a" takes the
		// first marker off the map before storing the new one under "Marker:a".
		removeItem(item, itemName);
		// Before the map is ready only the options are kept, and onMapReady draws them.
		items.put(item + ":" + itemName, map != null ? draw(options) : options);
	}

	/**
	 * Anything that is not one of the four option types comes back as given.
	 */
	private Object draw(Object options) {
		if (options instanceof MarkerOptions) {
			return map.addMarker((MarkerOptions) options);
		} else if (options instanceof PolylineOptions) {
			return map.addPolyline((PolylineOptions) options);
		} else if (options instanceof PolygonOptions) {
			return map.addPolygon((PolygonOptions) options);
		} else if (options instanceof CircleOptions) {
			return map.addCircle((CircleOptions) options);
		}
		return options;
	}

	public void removeItem(String item, String itemName) {
		// An unknown key yields null and nothing happens; before the map is ready the entry is
		// only options, so it is just forgotten.
		Object overlay = items.remove(item + ":" + itemName);
		if (overlay instanceof Marker) {
			((Marker) overlay).remove();
		} else if (overlay instanceof Polyline) {
			((Polyline) overlay).remove();
		} else if (overlay instanceof Polygon) {
			((Polygon) overlay).remove();
		} else if (overlay instanceof Circle) {
			((Circle) overlay).remove();
		}
	}

	private static LatLng position(JSONObject jsonObj) throws JSONException {
		// getDouble throws when a key is missing or not numeric, and the handler catching it skips
		// the whole overlay.
		return new LatLng(jsonObj.getDouble("nLatitude"), jsonObj.getDouble("nLongitude"));
	}

	/** "locations": an array of positions. */
	private static Iterable<LatLng> positions(JSONObject jsonObj) throws JSONException {
		// An empty array gives a polyline or polygon with no points.
		JSONArray locations = jsonObj.getJSONArray("locations");
		List<LatLng> points = new ArrayList<LatLng>();
		for (int i = 0; i < locations.length(); i++) {
			points.add(position(locations.getJSONObject(i)));
		}
		return points;
	}

	/** The view mode is the map type (GoogleMap.MAP_TYPE_*). */
	public void SetViewMode(int viewMode) {
		this.viewMode = viewMode;
		if (map != null) {
			map.setMapType(viewMode);
		}
	}

	public void SetZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		if (map != null) {
			// zoomTo keeps the current target and changes only the zoom.
			map.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
		}
	}

	public void SetShowZoom(boolean showZoom) {
		this.showZoom = showZoom;
		if (map != null) {
			map.getUiSettings().setZoomControlsEnabled(showZoom);
		}
	}

	public void SetShowNavigator(boolean showNavigator) {
		this.showNavigator = showNavigator;
		if (map != null) {
			map.getUiSettings().setMapToolbarEnabled(showNavigator);
		}
	}

	public void SetShowCompass(boolean showCompass) {
		this.showCompass = showCompass;
		if (map != null) {
			map.getUiSettings().setCompassEnabled(showCompass);
		}
	}

	public int GetViewMode() {
		return viewMode;
	}

	public int GetZoomLevel() {
		// The camera zoom is a float, and the cast truncates it: 12.7 reads as 12.
		return map != null ? (int) map.getCameraPosition().zoom : zoomLevel;
	}

	public boolean GetShowZoom() {
		return showZoom;
	}

	public boolean GetShowNavigator() {
		return showNavigator;
	}

	public boolean GetShowCompass() {
		return showCompass;
	}

	/** The centre in microdegrees: { latitude * 1E6, longitude * 1E6 }. */
	public int[] GetCenterLocation() {
		LatLng target = map != null ? map.getCameraPosition().target : center;
		// For example, latitude 35.681236 becomes 35681236; the cast truncates toward zero.
		return new int[] { (int) (target.latitude * 1E6), (int) (target.longitude * 1E6) };
	}

	public void SetScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
		if (map != null) {
			map.getUiSettings().setScrollGesturesEnabled(enabled);
		}
	}

	public void SetAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
		if (map != null) {
			map.getUiSettings().setAllGesturesEnabled(enabled);
		}
	}

	/**
	 * Takes the map fragment out of the activity; the overlays go with the map.
	 */
	public void destroy() {
		// The drawn overlays are not removed one by one; clearing only drops their references.
		items.clear();
		// With map null, later setters only store their values.
		map = null;
		// commitAllowingStateLoss lets the removal commit even after the activity's state has been
		// saved.
		activity.getSupportFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
	}
}
