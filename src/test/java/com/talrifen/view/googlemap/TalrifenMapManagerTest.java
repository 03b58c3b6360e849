/*
 * Checks the plugin view that hosts a Google map fragment inside the layout: loading, map
 * settings, overlays kept by item name, showing and hiding, the wait for location permission and
 * GPS, and geocoding over HTTP. The before hook builds the activity and creates the plugin under
 * HANDLE inside the main window. Plugin events sent to the engine are read back from EngineRecord
 * and parsed as JSON. The overlays are read by reflection from the map view's private items map.
 * Geocoding requests are served by a local HttpServer, and a URL handler factory sends the Google
 * host there.
 */
package com.talrifen.view.googlemap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Google Play services are not on this host: the map fragment shows its notice and no map
 * arrives, so what runs is the project's code up to the map (fragment, settings, overlays kept
 * for it) and its error path. Google's geocoding host is answered from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TalrifenMapManagerTest {
	private static final long HANDLE = 0x51L;
	private static final String GEOCODER_PORT = "talrifen.test.geocoder.port";

	private TalrifenActivity activity;
	private TalrifenMapManager map;

	@Before
	public void start() throws Exception {
		Singletons.reset();
		activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();
		TalrifenLayout layout = (TalrifenLayout) activity.findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
		map = (TalrifenMapManager) layout.createPluginView("TalrifenMapManager", HANDLE, layout.getMainView().getHandle(),
				new Rect(0, 0, 300, 300), layout.getMainView());
		EngineRecord.clear();
	}

	private List<SupportMapFragment> mapFragments() {
		// Every fragment the activity holds is cast to SupportMapFragment, so a fragment of any
		// other kind fails the test here.
		List<SupportMapFragment> maps = new ArrayList<SupportMapFragment>();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			maps.add((SupportMapFragment) fragment);
		}
		return maps;
	}

	/** The events the map sent, as JSON. */
	private List<JSONObject> events() throws Exception {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (EngineRecord.Call call : EngineRecord.all("SendWapperEvent")) {
			// Checking the handle, the event name and the type on every call makes a call with
			// other values fail here instead of being parsed.
			assertEquals(HANDLE, call.arg(0));
			assertEquals("_on_plugin_event", call.arg(1));
			assertEquals("GoogleMap", call.arg(2));
			events.add(new JSONObject((String) call.arg(3)));
		}
		return events;
	}

	/** The overlays the view keeps for the map, by "item:itemname". */
	@SuppressWarnings("unchecked")
	private Map<String, Object> overlays() throws Exception {
		// The items map is reached in two steps, the manager's talrifenMapView field and then that
		// view's items field. Renaming either field makes the test fail with NoSuchFieldException.
		Field view = TalrifenMapManager.class.getDeclaredField("talrifenMapView");
		view.setAccessible(true);
		Field items = TalrifenMapView.class.getDeclaredField("items");
		items.setAccessible(true);
		return (Map<String, Object>) items.get(view.get(map));
	}

	@Test
	public void loadPutsTheMapFragmentInTheViewAndKeepsItsSettingsAndOverlays() throws Exception {
		map.callMethod("load", "{\"bUseSensor\":false,\"nLatitude\":37.5,\"nLongitude\":127.25}");
		EngineRecord.settle();
		SupportMapFragment fragment = mapFragments().get(0);
		// The fragment carries a tag beginning with MAP_COUNT, and its view is a direct child of
		// the plugin view.
		assertTrue(fragment.getTag().startsWith("MAP_COUNT"));
		assertEquals(map, fragment.getView().getParent());
		// where the map would be, Google Play services tell they are missing
		TextView notice = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) fragment.getView()).getChildAt(0)).getChildAt(0);
		assertTrue(notice.getText().toString(), notice.getText().toString().contains("Google Play services"));
		// The centre is kept as degrees times 1,000,000: 37.5 gives 37,500,000 and 127.25 gives
		// 127,250,000.
		assertArrayEquals(new int[] { 37500000, 127250000 }, map.getCenterLocation());

		// Each property value is a JSON object with a value field. The getters reflect the
		// settings, while getProperty("viewmode") still returns null.
		map.setProperty("viewmode", "{\"value\":" + GoogleMap.MAP_TYPE_SATELLITE + "}");
		map.setProperty("zoomlevel", "{\"value\":12}");
		map.setProperty("showzoom", "{\"value\":false}");
		map.setProperty("shownavigator", "{\"value\":false}");
		map.setProperty("showcompass", "{\"value\":false}");
		map.setProperty("maptilt", "{\"value\":3}");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapViewMode());
		assertEquals(12, map.getMapZoomLevel());
		assertFalse(map.isMapShowZoom());
		assertFalse(map.isMapShowNavigator());
		assertFalse(map.isMapShowCompass());
		assertNull(map.getProperty("viewmode"));

		// Overlays are keyed by type and item name, so the second "hall" marker replaces the first
		// and keeps the later position (37.25, 127.5). removeItem with a name removes only that
		// overlay, and the Circle removal without a name leaves "zone" in place.
		map.callMethod("Marker", "{\"itemname\":\"hall\",\"nLatitude\":37.5,\"nLongitude\":127}");
		map.callMethod("Polyline", "{\"itemname\":\"walk\",\"locations\":[{\"nLatitude\":37.5,\"nLongitude\":127},{\"nLatitude\":37.6,\"nLongitude\":127.1}]}");
		map.callMethod("Polygon", "{\"itemname\":\"park\",\"locations\":[{\"nLatitude\":37.5,\"nLongitude\":127},{\"nLatitude\":37.6,\"nLongitude\":127.1},{\"nLatitude\":37.5,\"nLongitude\":127.1}]}");
		map.callMethod("Circle", "{\"itemname\":\"zone\",\"nLatitude\":37.5,\"nLongitude\":127,\"nRadius\":250}");
		map.callMethod("Marker", "{\"itemname\":\"hall\",\"nLatitude\":37.25,\"nLongitude\":127.5}");
		map.callMethod("removeItem", "{\"item\":\"Polyline\",\"itemname\":\"walk\"}");
		map.callMethod("removeItem", "{\"item\":\"Circle\"}");
		assertEquals("[Circle:zone, Marker:hall, Polygon:park]", new TreeSet<String>(overlays().keySet()).toString());
		assertEquals(new LatLng(37.25, 127.5), ((MarkerOptions) overlays().get("Marker:hall")).getPosition());

		map.hide();
		// hide and show switch between INVISIBLE and VISIBLE.
		assertEquals(View.INVISIBLE, map.getVisibility());
		map.show();
		assertEquals(View.VISIBLE, map.getVisibility());

		// a second load puts its map in place of the first
		map.callMethod("load", "{\"bUseSensor\":false,\"nLatitude\":35.1,\"nLongitude\":129}");
		EngineRecord.settle();
		// One fragment and one child remain after the second load, so the first fragment and its
		// view are gone.
		assertEquals(1, mapFragments().size());
		assertEquals(1, map.getChildCount());
	}

	@Test
	public void aLoadWithTheSensorWaitsForTheLocationPermissionAndTheGps() throws Exception {
		String load = "{\"bUseSensor\":true,\"nLatitude\":37.5,\"nLongitude\":127.25}";
		// With bUseSensor true, load first asks for ACCESS_FINE_LOCATION and adds no fragment
		// until the answer arrives.
		map.callMethod("load", load);
		EngineRecord.settle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
		assertTrue(mapFragments().isEmpty());

		// GPS is turned off before the grant is delivered, so the load ends in an onerror event
		// with 1503 and still no fragment. Once GPS is back on, a fresh load adds the fragment at
		// once because the permission is already held.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		EngineRecord.settle();
		assertTrue(mapFragments().isEmpty());
		assertEquals("{\"eventid\":\"onerror\",\"errorcode\":1503,\"errormsg\":\"Device provider disable\"}", events().get(0).toString());

		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		map.callMethod("load", load);
		EngineRecord.settle();
		assertEquals(1, mapFragments().size());
	}

	/** Google's geocoding host is answered by the given server on 127.0.0.1. */
	private static void answerGoogleApisFrom(HttpServer server) {
		// URL.setURLStreamHandlerFactory throws an Error when a factory is already set in the JVM.
		// The port therefore goes through a system property that the handler reads on each
		// connection, so a factory set earlier still reaches this test's server.
		System.setProperty(GEOCODER_PORT, Integer.toString(server.getAddress().getPort()));
		try {
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					// Only https passes through this handler. Returning null for other protocols
					// leaves the JDK's own handler for http, which the rerouted URL uses. An https
					// host other than maps.googleapis.com fails with IOException. For that host,
					// the path and query are kept while the connection goes to http on 127.0.0.1.
					return !"https".equals(protocol) ? null : new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL url) throws IOException {
							if (!"maps.googleapis.com".equals(url.getHost())) {
								throw new IOException("no outside host here: " + url.getHost());
							}
							return new URL("http", "127.0.0.1", Integer.getInteger(GEOCODER_PORT), url.getFile()).openConnection();
						}
					};
				}
			});
		} catch (Error alreadyAnswered) {
			// set by an earlier test in this JVM; it reads the port above
		}
	}

	@Test
	public void geocodingSendsTheRequestAndReportsTheReplyOrTheError() throws Exception {
		final List<String> requests = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/maps/api/geocode/json", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				requests.add(query);
				// The reply is chosen by query: a reverse lookup starting with latlng= gets three
				// addresses, a query containing Nowhere gets ZERO_RESULTS, and any other query
				// gets one location.
				String reply = query.startsWith("latlng=")
						? "{\"results\":[{\"formatted_address\":\"Seoul City Hall\"},{\"formatted_address\":\"Jung-gu\"},{\"formatted_address\":\"Seoul\"}],\"status\":\"OK\"}"
						: query.contains("Nowhere") ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
						: "{\"results\":[{\"geometry\":{\"location\":{\"lat\":37.5663,\"lng\":126.9779}}}],\"status\":\"OK\"}";
				byte[] body = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			answerGoogleApisFrom(server);

			map.callMethod("getAddress", "{\"nLatitude\":37.5,\"nLongitude\":127.25,\"nMaxResultCount\":2,\"strLocale\":\"ko\"}");
			// The reverse request writes the coordinates with six decimals and asks with
			// sensor=true and language=en while strLocale is ko. nMaxResultCount 2 keeps the first
			// two of the three addresses in the event.
			assertEquals("latlng=37.500000,127.250000&sensor=true&language=en", requests.get(0));
			JSONObject address = events().get(0);
			assertEquals("onrecvsuccess", address.getString("eventid"));
			assertEquals(37.5, address.getJSONObject("centerlocation").getDouble("latitude"), 0);
			assertEquals("[{\"formatted_address\":\"Seoul City Hall\"},{\"formatted_address\":\"Jung-gu\"}]",
					address.getJSONArray("addresses").toString());

			map.callMethod("getCoordinates", "Seoul City Hall");
			// The address is form-encoded after sensor=true, with spaces sent as plus signs.
			assertEquals("sensor=true&address=Seoul+City+Hall", requests.get(1));
			JSONObject coordinates = events().get(1);
			assertEquals("onrecvsuccess", coordinates.getString("eventid"));
			assertEquals(37.5663, coordinates.getJSONObject("coordinates").getDouble("latitude"), 0);
			assertEquals(126.9779, coordinates.getJSONObject("coordinates").getDouble("longitude"), 0);

			map.callMethod("getCoordinates", "Nowhere");
			// A ZERO_RESULTS reply is reported as error 1503.
			assertEquals(1503, events().get(2).getInt("errorcode"));
			map.callMethod("getCoordinates", "Seoul <City Hall>");
			// The address with angle brackets is refused before any request goes out, so the count
			// stays at 3, and the error event carries 1504.
			assertEquals(3, requests.size());
			assertEquals("{\"eventid\":\"onerror\",\"errorcode\":1504,\"errormsg\":\"Irregular Expression error\"}", events().get(3).toString());
		} finally {
			// stop(0) closes the server at once, and the finally block makes that happen even when
			// an assertion fails.
			server.stop(0);
		}
	}
}
