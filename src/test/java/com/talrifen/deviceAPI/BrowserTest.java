/*
 * Checks that both the Browser "execute" device command and DeviceApiRun.execBrowser start an
 * ACTION_VIEW of the given URL.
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
public class BrowserTest {

	@Test
	public void browserCommandAndExecBrowserViewTheUrl() {
		TalrifenActivity activity = DeviceApiRun.start();

		exec("b1", "Browser", "execute", "{\"url\":\"http://example.invalid/a\"}");
		// The view intent is recorded on the application, so it is read from the application's
		// shadow.
		Intent viewed = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewed.getAction());
		assertEquals("http://example.invalid/a", viewed.getDataString());

		DeviceApiRun.execBrowser("http://example.invalid/b");
		assertEquals("http://example.invalid/b", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
	}
}
