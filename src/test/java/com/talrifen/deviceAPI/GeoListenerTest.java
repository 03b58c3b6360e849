/*
 * Tests GeoListener's one-shot position, its repeated watch and its error replies. Robolectric's
 * LocationManager supplies the GPS fix, and a ShadowSensorManager carries accelerometer and
 * magnetic readings for the heading. setUp grants fine location before the activity starts,
 * registers both sensors and constructs object geo. Replies arrive from other threads, so the
 * tests poll the engine record with short sleeps rather than settling once.
 */
package com.talrifen.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * GeoListener (with Compass) through the engine's entry point. Robolectric's LocationManager and
 * SensorManager stand in for the GPS and the orientation sensors; the test hands them a fix and
 * sensor readings.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoListenerTest {

	/**
	 * The activity's LocationManager. Its shadow simulates fixes and switches the GPS provider on
	 * and off.
	 */
	private LocationManager locations;
	/**
	 * Besides sending readings, this shadow shows whether the compass still has listeners
	 * registered.
	 */
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Sensor magnetic;

	@Before
	public void start() {
		Singletons.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		TalrifenActivity activity = Robolectric.buildActivity(TalrifenActivity.class).setup().get();
		EngineRecord.settle();
		locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);
		AudioHandlerTest.exec("{\"id\":\"geo\",\"div\":\"GeoListener\",\"method\":\"constructor\"}");
	}

	private static void call(String method, String params) {
		AudioHandlerTest.exec("{\"id\":\"geo\",\"div\":\"GeoListener\",\"method\":\"" + method + "\",\"params\":" + params + "}");
	}

	/** Lying flat, top towards the east: the field's northward part points to the device's left. */
	private void faceEast() {
		// Gravity lies only on z and the horizontal field only on -x, so the rotation matrix gives
		// an azimuth of 90 degrees, which the heading assertion expects within 0.5.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 9.81f }).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { -20f, 0f, -40f }).build());
	}

	/**
	 * Every fix has the same coordinates and accuracy. Only the time differs, so a test can tell
	 * its fix by timestamp.
	 */
	private static Location fix(long time) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		fix.setAltitude(40);
		fix.setAccuracy(5);
		fix.setTime(time);
		return fix;
	}

	/**
	 * Polls up to 150 times at 20 ms, about 3 s in all, until the geo events of this name reach
	 * count. It then returns the event read by AudioHandlerTest.event, whether or not the count
	 * was reached.
	 */
	private static JSONObject waitFor(String name, int count) throws Exception {
		for (int i = 0; i < 150 && events(name) < count; i++) {
			Thread.sleep(20);
		}
		return AudioHandlerTest.event("geo", name);
	}

	/**
	 * Counts the recorded SendDeviceEvent calls whose object is geo and whose event is this name.
	 */
	private static int events(String name) {
		int n = 0;
		for (EngineRecord.Call call : EngineRecord.all("SendDeviceEvent")) {
			if ("geo".equals(call.arg(0)) && name.equals(call.arg(1))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void currentPositionCarriesCoordinatesHeadingTypeAndTime() throws Exception {
		// The request is sent first, then the readings and the fix it waits for.
		call("getCurrentPosition", "{\"Accuracy\":\"2\",\"Timeout\":\"3000\"}");
		faceEast();
		shadowOf(locations).simulateLocation(fix(1234567L));
		EngineRecord.settle();

		JSONObject position = waitFor("_onrecvsuccess", 1);
		assertNotNull(position);
		JSONObject coords = position.getJSONObject("coords");
		assertEquals(37.5, coords.getDouble("latitude"), 1e-9);
		assertEquals(127.25, coords.getDouble("longitude"), 1e-9);
		assertEquals(40, coords.getDouble("altitude"), 1e-9);
		assertEquals(90, coords.getDouble("heading"), 0.5);
		assertEquals("1", position.getString("sourcetype"));
		assertEquals(1234567L, position.getLong("timestamp"));
		// The fix is sent, then the compass stopped, on the handler's timer thread.
		for (int i = 0; i < 50 && !sensors.getListeners().isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void watchSendsEachIntervalUntilStopped() throws Exception {
		// Watches every 100 ms. Waiting for the second success shows the same fix being sent again
		// at the next interval, still with timestamp 42.
		call("watchStart", "{\"IntervalTime\":\"100\",\"Accuracy\":\"1\"}");
		faceEast();
		shadowOf(locations).simulateLocation(fix(42L));
		EngineRecord.settle();
		assertEquals(42L, waitFor("_onrecvsuccess", 2).getLong("timestamp"));

		call("watchStop", "{}");
		// watchStop removes the sensor listeners at once. The 150 ms sleep lets a send already
		// under way land, and then the count must stay the same over a further 300 ms, three
		// intervals.
		assertTrue(sensors.getListeners().isEmpty());
		Thread.sleep(150);
		int sent = events("_onrecvsuccess");
		Thread.sleep(300);
		assertEquals(sent, events("_onrecvsuccess"));
	}

	@Test
	public void noProviderAndTimeoutSendTheirErrors() throws Exception {
		// With GPS disabled, error 4003 comes back at once and is read without waiting.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		call("getCurrentPosition", "{\"Accuracy\":\"2\",\"Timeout\":\"3000\"}");
		assertEquals(4003, AudioHandlerTest.event("geo", "_onrecverror").getInt("errorcode"));

		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With the provider on but no fix, the 300 ms timeout gives 4002. The wait is for a count
		// of 2 because the first _onrecverror was the 4003.
		call("getCurrentPosition", "{\"Accuracy\":\"2\",\"Timeout\":\"300\"}");
		assertEquals(4002, waitFor("_onrecverror", 2).getInt("errorcode"));
		assertEquals(0, events("_onrecvsuccess"));
	}

	@Test
	public void badAccuracyLeavesTheNextRequestToTimeOutInItsTime() throws Exception {
		try {
			// A non-numeric Accuracy makes exec throw an AssertionError, which is swallowed here.
			// The next request must still time out after its own 1000 ms, measured from its send,
			// and in under 2000 ms.
			call("getCurrentPosition", "{\"Accuracy\":\"high\",\"Timeout\":\"1000\"}");
		} catch (AssertionError e) {
			// the bad number reaches the caller
		}
		long begun = System.nanoTime();
		call("getCurrentPosition", "{\"Accuracy\":\"2\",\"Timeout\":\"1000\"}");
		assertEquals(4002, waitFor("_onrecverror", 1).getInt("errorcode"));
		long waited = (System.nanoTime() - begun) / 1000000;
		assertTrue("waited " + waited, waited >= 1000 && waited < 2000);
	}
}
