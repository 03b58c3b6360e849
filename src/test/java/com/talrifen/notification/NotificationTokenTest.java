/*
 * Tests how the notification code starts Firebase and handles the token. loadConfig applies a
 * notification section to the resource manager's config, the activity is then set up, and
 * notificationEvents collects the reason JSON of each on_fire_onnotification event. reset() clears
 * the app singletons and Firebase's instances before each test, so no config, token or Firebase
 * app carries over into the next one. The cases are a token request that fails, a token known
 * before start-up, and notifications left off.
 */
package com.talrifen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.TalrifenAppHelper;
import com.talrifen.TalrifenConfig;
import com.talrifen.TalrifenResourceManager;
import com.talrifen.engine.EngineRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class NotificationTokenTest {

	@Before
	public void reset() {
		Singletons.reset();
		FirebaseApp.clearInstancesForTest();
	}

	/** Applies a notification section that turns notifications on to the parsed config. */
	static TalrifenConfig loadConfig(String attributes) throws Exception {
		// The resource manager is created on the test application first, and load then parses the
		// XML into its config; the caller's attributes are spliced into the notification element.
		TalrifenConfig config = TalrifenResourceManager.createInstance(RuntimeEnvironment.getApplication()).getConfig();
		String xml = "<talrifen-config><notification enable=\"true\" project-id=\"talrifen-test\""
				+ " project-number=\"123456789012\" api-key=\"test-api-key\" " + attributes + "/></talrifen-config>";
		config.load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return config;
	}

	/** The reason field of each "on_fire_onnotification" event, in order, as text. */
	static String notificationEvents() {
		// Each reason ends with a newline, so tests compare the whole string, and an empty string
		// means no such event was sent.
		StringBuilder reasons = new StringBuilder();
		for (EngineRecord.Call call : EngineRecord.all("SendApplicationEvent")) {
			if ("on_fire_onnotification".equals(call.arg(0))) {
				reasons.append(call.arg(1)).append('\n');
			}
		}
		return reasons.toString();
	}

	@Test
	public void startRequestsTokenFromFirebaseAndItsErrorReachesEngine() throws Exception {
		loadConfig("");
		Robolectric.buildActivity(TalrifenActivity.class).setup();
		// No Firebase server or Play services here: the token request fails and reason 300 follows.
		for (int i = 0; i < 400 && notificationEvents().isEmpty(); i++) {
			Thread.sleep(50);
			EngineRecord.settle();
		}

		// The config's project-number becomes Firebase's sender id and its project-id the project
		// id.
		assertEquals("123456789012", FirebaseApp.getInstance().getOptions().getGcmSenderId());
		assertEquals("talrifen-test", FirebaseApp.getInstance().getOptions().getProjectId());
		assertEquals("{\"reason\":300,\"messages\":\"\",\"error\":\"getInstanceId failed\"}\n", notificationEvents());
	}

	@Test
	public void newTokenIsDeliveredAtStartThenOnlyHandedToEngine() throws Exception {
		loadConfig("");
		// The token reaches the service before any activity exists; it is kept and delivered at
		// start-up as reason 100.
		PushMessageTest.messagingService().onNewToken("token-1");
		Robolectric.buildActivity(TalrifenActivity.class).setup();
		EngineRecord.settle();

		assertEquals("{\"reason\":100,\"messages\":\"\",\"token\":\"token-1\"}\n", notificationEvents());
		Method answer = TalrifenAppHelper.class.getDeclaredMethod("getRegisterationId");
		// getRegisterationId is reached by reflection with setAccessible, and it must return the
		// same token.
		answer.setAccessible(true);
		assertEquals("token-1", answer.invoke(TalrifenAppHelper.getInstance()));

		// Once delivered, the next start-up only hands the token to the engine.
		TalrifenNotificationManager.getInstance().startup();
		assertEquals("token-1", EngineRecord.last("SendSystemEvent").arg(1));
		assertEquals("_setNotificationToken", EngineRecord.last("SendSystemEvent").arg(0));
		// The second start-up sends the token as a _setNotificationToken system event, but the
		// count of application events stays at 1.
		assertEquals(1, EngineRecord.all("SendApplicationEvent").size());
	}

	@Test
	public void notificationsOffStartNoFirebase() throws Exception {
		Robolectric.buildActivity(TalrifenActivity.class).setup();
		EngineRecord.settle();

		// Without a notification section, no Firebase app is created, no manager instance exists
		// and no event is sent.
		assertTrue(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty());
		assertNull(TalrifenNotificationManager.getInstance());
		assertEquals("", notificationEvents());
	}
}
