/*
 * Checks the device facts the helper hands the engine by calling its private getters through
 * reflection and comparing each against what Robolectric reports. Each test starts from
 * DeviceApiRun.start(), so the singletons are reset and the engine record is empty before the
 * test's own calls. The storage path is the one fact that arrives later: it shows up as a
 * GetSDcardPath engine call only after the permission request is answered.
 */
package com.talrifen.deviceAPI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.engine.EngineRecord;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The device facts the engine reads from the helper's private getters. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

	private TalrifenActivity activity;

	@Before
	public void start() {
		activity = DeviceApiRun.start();
	}

	/**
	 * Takes the first declared method with this name and the same number of parameters, so
	 * overloads with equal counts are not told apart. The args are boxed, so an int such as 80 is
	 * passed as an Integer and unboxed by invoke.
	 */
	private static Object fact(String name, Object... args) throws Exception {
		for (Method method : TalrifenAppHelper.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(TalrifenAppHelper.getInstance(), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void screenNetworkAndProxy() throws Exception {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int[] pixels = (int[]) fact("getScreenInfo");
		assertArrayEquals(new int[] { metrics.widthPixels, metrics.heightPixels }, pixels);
		// The DP size is the pixel size divided by density and truncated; for example, 480 px at
		// density 1.5 gives 320.
		assertArrayEquals(new int[] { (int) (pixels[0] / metrics.density), (int) (pixels[1] / metrics.density) },
				(int[]) fact("getScreenDP"));
		assertEquals(true, fact("isInternetConnection"));
		assertNull(fact("getRegisterationId"));
		// With Bluetooth reported as unsupported, the computer name comes back as "unknown".
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals("unknown", fact("computername"));

		// Without the http.proxyHost and http.proxyPort system properties no proxy is returned,
		// and with them set the answer is host:port. The finally block clears them so later tests
		// in the same JVM see no proxy.
		assertNull(fact("getProxyForURI", "http://example.invalid/", "http", "example.invalid", 80));
		System.setProperty("http.proxyHost", "proxy.invalid");
		System.setProperty("http.proxyPort", "3128");
		try {
			assertEquals("proxy.invalid:3128", fact("getProxyForURI", "http://example.invalid/", "http", "example.invalid", 80));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void sdCardPathComesAfterTheStoragePermission() throws Exception {
		// This call only asks for storage permission, so nothing reaches the engine even after
		// settling.
		fact("getSDCardPath");
		DeviceApiRun.settle();
		assertTrue(EngineRecord.all("GetSDcardPath").isEmpty());
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

		// Grants in the shadow application first, then feeds the result to the activity as the
		// system would, with GRANTED given twice.
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				EngineRecord.last("GetSDcardPath").arg(0));
	}
}
