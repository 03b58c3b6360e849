/*
 * Stand-in for Android's own part where Robolectric (the host here) does not play it: a bound
 * service is created and its binder handed to the binder, as Android would.
 */
package com.talrifen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.talrifen.deviceAPI.BluetoothLEAdapterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class AndroidHost {

	private AndroidHost() {
	}

	/** Call before an activity of the project starts. */
	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothLEAdapterService service = Robolectric.setupService(BluetoothLEAdapterService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLEAdapterService.class), service.onBind(null));
	}
}
