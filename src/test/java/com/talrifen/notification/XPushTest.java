/*
 * Checks how the layout's XPush bookkeeping reacts to activity pause and resume and to a lost
 * network. connect() makes the layout and native calls the engine makes when a script connects and
 * registers message ids. xpushCallsFrom lists the XPush native calls recorded after a mark.
 * after() lets delayed work run by advancing the shadow clock between two settles. Pause
 * disconnects, and resume reconnects with the stored id, re-sends each registered type and id and
 * asks for missed messages. The push server config can turn that last request off.
 */
package com.talrifen.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talrifen.Native;
import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.engine.EngineRecord;
import com.talrifen.util.ResourceUtils;
import com.talrifen.view.TalrifenLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XPushTest {

	private ActivityController<TalrifenActivity> controller;
	private TalrifenLayout layout;

	@Before
	public void start() {
		Singletons.reset();
		controller = Robolectric.buildActivity(TalrifenActivity.class).setup();
		EngineRecord.settle();
		// The layout is looked up through ResourceUtils' resource id, not through an R constant.
		layout = (TalrifenLayout) controller.get().findViewById(ResourceUtils.getInstance().getResourceID(4, "id"));
	}

	/** What the engine does when a script's XPush object connects and registers message ids. */
	private void connect(long handle, String id, String... typeAndIds) {
		layout.SetHandlerToXPushNative(handle);
		if (id != null) {
			// The id and secret are stored in the layout before Native connects, and resume
			// reconnects with them.
			layout.SetConnectToXPushNative(handle, id, "secret");
			Native.XPushNativeConnect(handle, id, "secret");
		}
		for (int i = 0; i < typeAndIds.length; i += 2) {
			layout.SetAddfToXPushNative(handle, typeAndIds[i], typeAndIds[i + 1]);
		}
	}

	/** The XPush calls after the given one, other than the connection checks, as text. */
	private static List<String> xpushCallsFrom(int from) {
		List<String> found = new ArrayList<String>();
		List<EngineRecord.Call> calls = EngineRecord.calls();
		for (EngineRecord.Call call : calls.subList(from, calls.size())) {
			// Connection checks are filtered out, so the expected lists need not count them.
			if (call.name.startsWith("XPush") && !call.name.equals("XPushNativeIsConnected")) {
				found.add(call.toString());
			}
		}
		return found;
	}

	private static void after(long millis) {
		EngineRecord.settle();
		// The first settle delivers work already queued, advancing the clock makes delayed
		// runnables due, and the second settle records the calls they make.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		EngineRecord.settle();
	}

	@Test
	public void pauseDisconnectsAndResumeReconnectsWithStoredIdAndMessageIds() {
		connect(7L, "user", "NOTICE", "a");
		int mark = EngineRecord.calls().size();

		controller.pause();
		after(100);
		// Pausing disconnects with true as the second argument; a lost network, below, uses false.
		assertEquals("[XPushNativeDisconnect[7, true]]", xpushCallsFrom(mark).toString());

		mark = EngineRecord.calls().size();
		controller.resume();
		after(1000);
		// Resume reconnects first, then sends one command per registered type and id, then
		// requests messages with the ids as a list.
		assertEquals("[XPushNativeConnect[7, user, secret], XPushNativeCommand[7, NOTICE, a],"
				+ " XPushNativeRequestMessage[7, NOTICE, [a]]]", xpushCallsFrom(mark).toString());
	}

	@Test
	public void lostNetworkDisconnects() {
		connect(7L, "user", "NOTICE", "a");
		int mark = EngineRecord.calls().size();

		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(lost);
		controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
		after(100);

		assertEquals("[XPushNativeDisconnect[7, false]]", xpushCallsFrom(mark).toString());
	}

	@Test
	public void reconnectSkipsHandleWithNoIdAndRequestsNothingWhenConfigSaysSo() {
		// The request for missed messages is switched off in the shared config before anything
		// connects.
		TalrifenResourceManager.getInstance().getConfig().getPushServerConfig().setRequestMissingMessage(false);
		connect(7L, null, "NOTICE", "x");
		connect(8L, "user", "NOTICE", "a");
		int mark = EngineRecord.calls().size();

		controller.pause().resume();
		after(1000);

		// Handle 7 connected with no id, so it gets no calls at all, not even a disconnect; handle
		// 8 reconnects but requests no messages.
		assertEquals("[XPushNativeDisconnect[8, true], XPushNativeConnect[8, user, secret], XPushNativeCommand[8, NOTICE, a]]",
				xpushCallsFrom(mark).toString());
	}
}
