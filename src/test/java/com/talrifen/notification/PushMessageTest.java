/*
 * Delivers Firebase data messages to the app's messaging service and checks where each one ends
 * up. With the activity in front it reaches the engine as a reason 200 event. With the activity
 * stopped it becomes a system notification whose tap reopens the activity, which then sends the
 * event. With a handler class named in the config, that handler gets it instead. messagingService
 * finds the service the manifest registers for messaging events and builds it with Robolectric.
 * reset() clears singletons, Firebase instances and KeepingHandler's list, runs AsyncTasks inline
 * and supplies a token before each test.
 */
package com.talrifen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talrifen.Singletons;
import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/** A handler named by the config; it keeps what it is asked to show. */
	public static class KeepingHandler extends DefaultHandler {
		/**
		 * The list is static and shared by every test in the class, so reset() empties it first.
		 */
		static final List<String> shown = new ArrayList<String>();

		@Override
		public void notify(Context context, TalrifenNotificationMessage message) {
			// Only the message's JSON is kept; nothing is posted to the NotificationManager.
			shown.add(message.toJSONString());
		}
	}

	@Before
	public void reset() throws Exception {
		Singletons.reset();
		FirebaseApp.clearInstancesForTest();
		KeepingHandler.shown.clear();
		// The event's AsyncTask runs where it is started, so an event that is not sent is seen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A token at hand: start-up sends no token request whose late answer could reach later tests.
		messagingService().onNewToken("token-1");
	}

	/** The service the manifest names for Firebase's messaging events, as Firebase finds it. */
	static FirebaseMessagingService messagingService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ResolveInfo found = app.getPackageManager().resolveService(
				new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
		// Class.forName loads the resolved service name, and asSubclass fails unless it is a
		// FirebaseMessagingService before Robolectric builds and creates it.
		return Robolectric.setupService(Class.forName(found.serviceInfo.name).asSubclass(FirebaseMessagingService.class));
	}

	private static void receive(String key, String value) throws Exception {
		// The sender is built from the config's project number at fcm.googleapis.com, and the
		// message carries a single data pair.
		RemoteMessage message = new RemoteMessage.Builder("123456789012@fcm.googleapis.com").addData(key, value).build();
		messagingService().onMessageReceived(message);
		EngineRecord.settle();
	}

	private static String messageEvents() {
		// The regex drops the reason 100 lines that the token supplied in reset() produces,
		// leaving only the message events.
		return NotificationTokenTest.notificationEvents().replaceAll("\\{\"reason\":100[^\n]*\n", "");
	}

	@Test
	public void messageWithAppInFrontReachesEngine() throws Exception {
		NotificationTokenTest.loadConfig("");
		Robolectric.buildActivity(TalrifenActivity.class).setup();

		receive("message", "hello");

		assertEquals("{\"reason\":200,\"messages\":{\"message\":\"hello\"}}\n", messageEvents());
	}

	@Test
	public void messageInBackgroundIsNotifiedAndTapReopensActivityWithIt() throws Exception {
		NotificationTokenTest.loadConfig("");
		ActivityController<TalrifenActivity> controller = Robolectric.buildActivity(TalrifenActivity.class).setup();
		controller.pause().stop();

		receive("title", "news");

		// While the activity is stopped, the message sends nothing to the engine.
		assertEquals("", messageEvents());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is read by the id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("news", notification.extras.getString(Notification.EXTRA_TITLE));
		// Android refuses a notification without a valid small icon.
		assertNotNull(notification.getSmallIcon());

		// Android 12 refuses a PendingIntent without a mutability flag.
		assertTrue(shadowOf(notification.contentIntent).isImmutable());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TalrifenActivity.class.getName(), tap.getComponent().getClassName());
		// The tap intent is fed back through newIntent before restart and resume, and only then is
		// the message sent to the engine.
		controller.newIntent(tap).restart().resume();
		EngineRecord.settle();

		assertEquals("{\"reason\":200,\"messages\":{\"title\":\"news\"}}\n", messageEvents());
	}

	@Test
	public void configHandlerShowsMessageInBackground() throws Exception {
		// No activity is set up in this test, and the config names KeepingHandler as the handler.
		NotificationTokenTest.loadConfig("handler=\"" + KeepingHandler.class.getName() + "\"");

		receive("message", "hi");

		assertEquals("[{\"message\":\"hi\"}]", KeepingHandler.shown.toString());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The handler had the message, and the system notification manager holds none.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void tapIntentWithoutMessageSendsNothing() throws Exception {
		NotificationTokenTest.loadConfig("");
		// The intent has the notification action and flag but no message data, so start-up finds
		// nothing to send.
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), TalrifenActivity.class)
				.setAction(TalrifenNotificationMessage.ACTION)
				.putExtra(TalrifenNotificationMessage.KEY, true);
		Robolectric.buildActivity(TalrifenActivity.class, tap).setup();
		EngineRecord.settle();

		assertEquals("", messageEvents());
	}
}
