package com.talrifen.view.googlemap;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Drives the map fragment from the script's JSON (load, Marker, Polyline, Polygon, Circle,
 * removeItem) and the map properties.
 */
public class TalrifenMapView {
	private final SupportMapFragment mapFragment;
	private final FragmentActivity activity;
	private final TalrifenMapManager owner;

	private int viewMode;
	private int zoomLevel;
	private boolean showZoom;
	private boolean showNavigator;
	private boolean showCompass;

	public TalrifenMapView(SupportMapFragment mapFragment, FragmentActivity activity, TalrifenMapManager owner) {
		this.mapFragment = mapFragment;
		this.activity = activity;
		this.owner = owner;
	}

	public void LoadHandler(String json) {
	}

	public void MakerHandler(String json) {
	}

	public void PolylineHandler(String json) {
	}

	public void PolygonHandler(String json) {
	}

	public void CircleHandler(String json) {
	}

	public void removeItem(String item, String itemName) {
	}

	public void SetViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public void SetZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public void SetShowZoom(boolean showZoom) {
		this.showZoom = showZoom;
	}

	public void SetShowNavigator(boolean showNavigator) {
		this.showNavigator = showNavigator;
	}

	public void SetShowCompass(boolean showCompass) {
		this.showCompass = showCompass;
	}

	public int GetViewMode() {
		return viewMode;
	}

	public int GetZoomLevel() {
		return zoomLevel;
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

	public int[] GetCenterLocation() {
		return new int[2];
	}

	public void SetScrollGesturesEnabled(boolean enabled) {
	}

	public void SetAllGesturesEnabled(boolean enabled) {
	}

	public void destroy() {
	}
}
