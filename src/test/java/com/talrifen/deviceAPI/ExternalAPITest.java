package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApiRun.await;
import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Exercises ExternalAPI through the engine's entry point. execExtAPI broadcasts a call to another
 * installed app's "<package>.extAPI" action, and answers broadcast back on "com.talrifen.extAPI"
 * are matched by recvID and reach the engine as _onrecvdata. Each test builds object e1 in setUp.
 * isAccessible reports an installed app as success and a missing one as error 1601, and destroy
 * removes the answer receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalAPITest {

	private TalrifenActivity activity;

	@Before
	public void start() {
		activity = DeviceApiRun.start();
		exec("e1", "ExternalAPI", "constructor", null);
	}

	@Test
	public void execExtAPICallsTheInstalledAppAndItsAnswerComesBack() throws Exception {
		// Installs a fake package into the shadow PackageManager so that the target app counts as
		// installed.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(activity.getPackageManager()).installPackage(other);

		exec("e1", "ExternalAPI", "execExtAPI",
				"{\"recvID\":\"r1\",\"appID\":\"com.example.other\",\"apiname\":\"sum\",\"params\":\"1,2\"}");
		// The immediate reply is _onsuccess with reason "1". The outgoing call is the last
		// broadcast the shadow application recorded.
		assertEquals("1", new JSONObject(await("e1", "_onsuccess")).getString("reason"));
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent call = sent.get(sent.size() - 1);
		assertEquals("com.example.other.extAPI", call.getAction());
		assertEquals("com.example.other", call.getPackage());
		assertEquals("com.talrifen.extAPI", call.getStringExtra("sender"));
		assertEquals("sum", call.getStringExtra("apiname"));
		assertEquals("1,2", call.getStringExtra("params"));

		// Simulates the other app's answer. Its recvID "r1" matches the pending call, so it comes
		// back as _onrecvdata, with the id key spelled "recvid" in lowercase.
		activity.sendBroadcast(new Intent("com.talrifen.extAPI").putExtra("recvID", "r1").putExtra("recvdata", "3"));
		DeviceApiRun.settle();
		JSONObject data = new JSONObject(await("e1", "_onrecvdata"));
		assertEquals("r1", data.getString("recvid"));
		assertEquals("3", data.getString("recvdata"));
	}

	@Test
	public void isAccessibleTellsInstalledFromMissing() throws Exception {
		// The app's own package is installed under Robolectric, so it serves as a present target
		// and gives reason "0".
		exec("e1", "ExternalAPI", "isAccessible", "{\"appID\":\"com.talrifen\"}");
		assertEquals("0", new JSONObject(await("e1", "_onsuccess")).getString("reason"));

		exec("e1", "ExternalAPI", "isAccessible", "{\"appID\":\"com.example.missing\"}");
		assertEquals("1601", new JSONObject(await("e1", "_onerror")).getString("errorcode"));
	}

	@Test
	public void anAnswerNoCallAwaitsIsDroppedAndDestroyUnregisters() {
		// An answer carrying no recvID matches no pending call, so it produces no engine event.
		activity.sendBroadcast(new Intent("com.talrifen.extAPI"));
		DeviceApiRun.settle();
		assertNull(EngineRecord.last("SendDeviceEvent"));

		// After destroy, no receiver is left for the answer action.
		exec("e1", "ExternalAPI", "destroy", null);
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("com.talrifen.extAPI")).isEmpty());
	}
}
