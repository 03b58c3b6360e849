/*
 * Keeps one process-wide listener that rounds the device's degree reading to a quarter turn, 0 to
 * 3. startListener builds it on first use and enables it only if orientation can be sensed;
 * stopListening disables it but keeps it, so the next start reuses the same listener.
 */
package com.talrifen.util;

import android.app.Activity;
import android.view.OrientationEventListener;

/**
 * Follows the device rotation, in quarter turns (Constant.ROTATION_0 to ROTATION_270), while the
 * activity is resumed.
 */
public class ScreenOrientationListener {

	private static ScreenOrientationListener INSTANCE;

	private OrientationEventListener listener;
	private int rotation = Constant.ROTATION_0;

	public static synchronized ScreenOrientationListener getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ScreenOrientationListener();
		}
		return INSTANCE;
	}

	public void startListener(Activity activity) {
		if (listener == null) {
			listener = new OrientationEventListener(activity.getApplicationContext()) {
				@Override
				public void onOrientationChanged(int degrees) {
					if (degrees != ORIENTATION_UNKNOWN) {
						// Adding 45 before dividing rounds to the nearest quarter: 44 gives 0, 45
						// gives 1, and 350 gives 395 / 90 = 4, which % 4 wraps to 0.
						rotation = ((degrees + 45) / 90) % 4;
					}
				}
			};
		}
		if (listener.canDetectOrientation()) {
			listener.enable();
		}
	}

	public void stopListening(Activity activity) {
		if (listener != null) {
			listener.disable();
		}
	}
}
