/*
 * Checks that device API methods that need dangerous permissions wait for a runtime permission
 * request. They run only after the permissions are granted. requested() asserts the exact
 * permissions asked for and that the permission dialog was the only activity started. grant()
 * grants them in the shadow application and reports them as granted to the activity. In the
 * refusal cases the waiting call never runs; the direct refusal throws and toasts the same text,
 * and a later plugin under a Turkish locale still works.
 */
package com.talrifen.permission;

import static com.talrifen.deviceAPI.DeviceApiRun.await;
import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.talrifen.TalrifenActivity;
import com.talrifen.deviceAPI.DeviceApiRun;
import com.talrifen.engine.EngineRecord;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalrifenPermissionManagerTest {

	private TalrifenActivity activity;

	@Before
	public void start() {
		activity = DeviceApiRun.start();
	}

	/** The request the method made instead of running; nothing else was started. */
	private PermissionsRequest requested(String... permissions) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(permissions, request.requestedPermissions);
		// The request appears as a started activity with ACTION_REQUEST_PERMISSIONS, and the null
		// check after it proves nothing else, such as the call itself, was started.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
		return request;
	}

	private void grant(PermissionsRequest request) {
		// The shadow grants come first, so permission checks made during the callback see them.
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		// The results are all GRANTED, with the same length and order as the requested
		// permissions.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		DeviceApiRun.settle();
	}

	@Test
	public void grantRunsTheWaitingCall() {
		exec("k1", "Call", "constructor", null);
		exec("k1", "Call", "sendCall", "{\"telNo\":\"0101234\",\"bAuto\":true}");
		grant(requested("android.permission.CALL_PHONE"));

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:0101234", started.getDataString());
	}

	@Test
	public void grantRunsTheWaitingPluginMethod() {
		exec("s1", "SmsManager", "constructor", null);
		exec("s1", "SmsManager", "readMessageList", null);
		PermissionsRequest request = requested("android.permission.READ_SMS", "android.permission.SEND_SMS",
				"android.permission.RECEIVE_SMS");
		// While the request is open, the engine has received nothing.
		assertTrue(EngineRecord.calls().isEmpty());

		grant(request);
		// The waiting readMessageList runs once granted, and it returns "[]" because the provider
		// is empty.
		assertEquals("[]", await("s1", "_onreadmessagelist"));
	}

	@Test
	public void aLaterRefusalKeepsTheWaitingPluginMethodAndATurkishDeviceStillMapsTheClass() {
		exec("s1", "SmsManager", "constructor", null);
		exec("s1", "SmsManager", "readMessageList", null);
		PermissionsRequest request = requested("android.permission.READ_SMS", "android.permission.SEND_SMS",
				"android.permission.RECEIVE_SMS");
		shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_SMS");
		// The results grant only the first permission, matching the one granted in the shadow.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		DeviceApiRun.settle();
		// A partial grant leaves the method waiting, and still nothing reaches the engine.
		assertTrue(EngineRecord.calls().isEmpty());

		Locale locale = Locale.getDefault();
		// Under the Turkish default locale, case conversion of 'i' and 'I' differs from English,
		// and the plugin named "Vibrate" must still be found and run.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			exec("v1", "Vibrate", "constructor", null);
			exec("v1", "Vibrate", "play", "{\"turn\":\"1\",\"delay\":\"0,300\"}");
			assertEquals("{}", await("v1", "_onplay"));
		} finally {
			// The default locale is restored in finally, so later tests keep the original one.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void refusalShowsAndThrowsThePermissionsAndDoesNotCall() {
		exec("k1", "Call", "constructor", null);
		exec("k1", "Call", "sendCall", "{\"telNo\":\"0101234\",\"bAuto\":true}");
		PermissionsRequest request = requested("android.permission.CALL_PHONE");
		try {
			// The manager is called directly with a denied result, so its exception surfaces here.
			TalrifenPermissionManager.getInstance().onRequestPermissionsResult(request.requestCode,
					request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
			fail();
		} catch (TalrifenPermissionException e) {
			assertEquals("require permission : android.permission.CALL_PHONE", e.getMessage());
		}
		assertEquals("require permission : android.permission.CALL_PHONE", ShadowToast.getTextOfLatestToast());
		DeviceApiRun.settle();
		// After the refusal, the CALL intent is never started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
