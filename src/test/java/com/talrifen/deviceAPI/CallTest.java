/*
 * Checks that sendCall with bAuto false starts an ACTION_DIAL for the given number once CALL_PHONE
 * is granted.
 */
package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talrifen.TalrifenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

	@Test
	public void sendCallDialsTheNumber() {
		TalrifenActivity activity = DeviceApiRun.start();
		shadowOf(activity.getApplication()).grantPermissions("android.permission.CALL_PHONE");
		exec("k1", "Call", "constructor", null);
		// bAuto is a JSON boolean, unlike the string values sent elsewhere.
		exec("k1", "Call", "sendCall", "{\"telNo\":\"010#123\",\"bAuto\":false}");

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		// '#' is percent-encoded in the tel URI, so 010#123 becomes tel:010%23123.
		assertEquals("tel:010%23123", started.getDataString());
	}
}
