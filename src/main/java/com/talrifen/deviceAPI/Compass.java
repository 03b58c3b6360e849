/*
 * Turns accelerometer and magnetometer readings into a heading from 0 up to but not including 360
 * degrees. Start registers this listener for both sensors and Stop removes it. Each event stores
 * the latest reading of its own sensor, and once both kinds have arrived the heading is recomputed
 * from the rotation matrix. getHeading returns the last computed value, which is 0 before any.
 */
package com.talrifen.deviceAPI;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device heading (azimuth, degrees from north, 0 to 360) from the accelerometer and the
 * magnetic field sensor, for geolocation results.
 */
public class Compass implements SensorEventListener {

	/**
	 * The field is static, so each new Compass replaces the shared manager for every instance.
	 */
	public static SensorManager mSensorManager;

	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	private boolean hasGravity;
	private boolean hasGeomagnetic;
	private float heading;

	public Compass(Activity activity) {
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	public void Start() {
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	public void Stop() {
		mSensorManager.unregisterListener(this);
	}

	public float getHeading() {
		return heading;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
		}
		float[] rotation = new float[9];
		// getRotationMatrix returns false when the two readings give no valid matrix, and the
		// previous heading is then kept.
		if (hasGravity && hasGeomagnetic && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			// The azimuth comes in radians from -pi to pi. Adding 360 before the modulo maps -90
			// degrees to 270 and leaves 45 as 45.
			heading = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
