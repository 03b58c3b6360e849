/*
 * Checks the Vibrate plugin under Robolectric: play must hand the shadow vibrator its pattern once
 * per turn, and stop must cancel it, each answering with an empty JSON object.
 */
package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApiRun.await;
import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.talrifen.TalrifenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VibrateTest {

	@Test
	public void playRunsThePatternForEachTurnAndStopCancels() {
		TalrifenActivity activity = DeviceApiRun.start();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		exec("v1", "Vibrate", "constructor", null);

		exec("v1", "Vibrate", "play", "{\"turn\":\"2\",\"delay\":\"0,300\"}");
		assertEquals("{}", await("v1", "_onplay"));
		// The comma-separated delay is parsed into longs and repeated turn times, so "0,300" with
		// turn 2 gives 0,300,0,300; a repeat of -1 plays it through once without looping.
		assertArrayEquals(new long[] { 0, 300, 0, 300 }, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());

		exec("v1", "Vibrate", "stop", null);
		assertEquals("{}", await("v1", "_onstop"));
		assertTrue(shadowOf(vibrator).isCancelled());
	}
}
