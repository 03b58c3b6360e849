/*
 * Tests the SmsManager device plugin under Robolectric by calling it through DeviceApiRun.exec and
 * reading the engine callbacks with await. The results are checked against the shadowed sms
 * content provider and the intents the activity starts. start() runs before each test: it starts
 * the activity, grants the three SMS permissions and constructs the plugin, so later calls can
 * reach it at once. message() writes rows straight into a provider box, as a messaging app would.
 * The tests cover sending through a SENDTO intent, listing and deleting messages, receiving only
 * between recvStart and recvStop, and sending after service-state broadcasts.
 */
package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApiRun.await;
import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.talrifen.TalrifenActivity;
import com.talrifen.engine.EngineRecord;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsManagerTest {

	private TalrifenActivity activity;
	private ContentResolver resolver;

	@Before
	public void start() {
		activity = DeviceApiRun.start();
		// The permissions are granted before the constructor, so plugin methods run directly;
		// without them, readMessageList waits on a permission request instead, as the permission
		// manager test shows.
		shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_SMS",
				"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS");
		resolver = activity.getContentResolver();
		// The plugin is created under the handle "s1", and every exec and await in this class
		// addresses that same handle.
		exec("s1", "SmsManager", "constructor", null);
	}

	private Uri message(String box, String address, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		// The returned Uri ends in the new row's id, which readAndDeleteMessages parses and passes
		// to deleteMessage.
		return resolver.insert(Uri.parse("content://sms/" + box), values);
	}

	@Test
	public void sendMessageReportsTheSentBoxEntry() throws Exception {
		exec("s1", "SmsManager", "sendMessage", "{\"number\":\"0101234\",\"msg\":\"hello\"}");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, started.getAction());
		assertEquals("smsto:0101234", started.getDataString());
		assertEquals("hello", started.getStringExtra("sms_body"));

		// the messaging app sends it and files it in the sent box
		message("sent", "0101234", "hello");
		// The test files the message in the sent box before awaiting, and the event then reports
		// the row's address as phonenumber and its body as message.
		JSONObject sent = new JSONObject(await("s1", "_onsendmessage"));
		assertEquals("0101234", sent.getString("phonenumber"));
		assertEquals("hello", sent.getString("message"));
	}

	@Test
	public void readAndDeleteMessages() throws Exception {
		message("inbox", "0105678", "hi");
		long sentId = Long.parseLong(message("sent", "0101234", "bye").getLastPathSegment());

		exec("s1", "SmsManager", "readMessageList", null);
		JSONArray list = new JSONArray(await("s1", "_onreadmessagelist"));
		assertEquals(2, list.length());
		// Each list entry is itself a JSON string, hence getString before parsing; the inbox row
		// comes first as "receive" and the sent row second as "send".
		assertEquals("receive", new JSONObject(list.getString(0)).getString("type"));
		assertEquals("send", new JSONObject(list.getString(1)).getString("type"));

		exec("s1", "SmsManager", "deleteMessage", "{\"id\":" + sentId + "}");
		assertEquals("bye", new JSONObject(await("s1", "_ondeletemessage")).getString("message"));
		// Only the inbox row is left in the whole provider after the delete.
		assertEquals(1, resolver.query(Uri.parse("content://sms"), null, null, null, null).getCount());

		exec("s1", "SmsManager", "deleteMessage", "{\"id\":" + sentId + "}");
		// A second delete of the same id finds no row, so the result comes through _onerror with
		// errorcode "2000" rather than _ondeletemessage.
		assertEquals("2000", new JSONObject(await("s1", "_onerror")).getString("errorcode"));
	}

	@Test
	public void receivedSmsReachesTheEngineBetweenRecvStartAndStop() throws Exception {
		exec("s1", "SmsManager", "recvStart", null);
		receive();
		JSONObject received = new JSONObject(await("s1", "_onrecvmessage"));
		assertEquals("+31641600986", received.getString("phonenumber"));
		assertEquals("How are you?", received.getString("message"));

		exec("s1", "SmsManager", "recvStop", null);
		EngineRecord.clear();
		receive();
		// The record is cleared first, so a null here means the same broadcast sent no
		// SendDeviceEvent at all once recvStop had run.
		assertNull(EngineRecord.last("SendDeviceEvent"));
	}

	/** The system's broadcast of a received SMS (a GSM deliver PDU from +31641600986). */
	private void receive() {
		// BigInteger turns the hex into bytes; the first byte has its top bit clear, so
		// toByteArray adds no sign byte and keeps every byte as written.
		byte[] pdu = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16)
				.toByteArray();
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu });
		intent.putExtra("format", "3gpp");
		activity.sendBroadcast(intent);
		// settle lets the broadcast reach its receiver and the engine call be recorded before the
		// caller awaits it.
		DeviceApiRun.settle();
	}

	@Test
	public void sendWorksAgainOnceAirplaneModeIsOff() {
		// A state of 3 and then a state of 0 are both broadcast before settling; the send
		// afterwards must still start the SENDTO activity.
		activity.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 3));
		activity.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 0));
		DeviceApiRun.settle();
		exec("s1", "SmsManager", "sendMessage", "{\"number\":\"0101234\",\"msg\":\"hello\"}");
		assertEquals("smsto:0101234", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
