package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApiRun.await;
import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.ContactsContract.RawContacts;

import com.talrifen.TalrifenActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

	@Before
	public void start() {
		TalrifenActivity activity = DeviceApiRun.start();
		shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_CONTACTS",
				"android.permission.WRITE_CONTACTS");
		exec("c1", "Contact", "constructor", null);
	}

	private static JSONObject contact(String reply) throws Exception {
		JSONArray records = new JSONArray(reply);
		assertEquals(reply, 1, records.length());
		return records.getJSONObject(0);
	}

	@Test
	public void appendQueryUpdateRemove() throws Exception {
		exec("c1", "Contact", "append", "{\"contactname\":{\"displayname\":\"Kim Bo\",\"familyname\":\"Kim\","
				+ "\"givenname\":\"Bo\",\"middlename\":\"\",\"prefix\":\"\",\"suffix\":\"\"},"
				+ "\"phonenumbers\":[{\"value\":\"010-1234\",\"type\":\"6\",\"label\":\"\"}]}");
		JSONObject appended = contact(await("c1", "_onsuccess", 0));
		assertEquals("2", appended.getString("reason"));
		String id = appended.getJSONObject("contacts").getString("uniqueid");
		assertEquals("Kim Bo", appended.getJSONObject("contacts").getJSONObject("contactname").getString("displayname"));

		exec("c1", "Contact", "query", "{\"strQueryInfo\":\"phonenumbers:0101234\",\"nResultCnt\":\"-1\"}");
		JSONObject found = contact(await("c1", "_onsuccess", 1));
		assertEquals("1", found.getString("reason"));
		assertEquals(id, found.getJSONObject("contacts").getString("uniqueid"));

		exec("c1", "Contact", "update", "{\"uniqueid\":\"" + id + "\","
				+ "\"phonenumbers\":[{\"value\":\"010-9999\",\"type\":\"4\",\"label\":\"\"}]}");
		JSONObject updated = contact(await("c1", "_onsuccess", 2));
		assertEquals("3", updated.getString("reason"));
		JSONObject phone = updated.getJSONObject("contacts").getJSONArray("phonenumbers").getJSONObject(0);
		assertEquals("010-9999", phone.getString("value"));
		assertEquals("4", phone.getString("type"));

		exec("c1", "Contact", "remove", "{\"strUniqueID\":\"" + id + "\"}");
		JSONObject removed = contact(await("c1", "_onsuccess", 3));
		assertEquals("4", removed.getString("reason"));
		assertEquals(id, removed.getJSONObject("contacts").getString("uniqueid"));
		// the provider row goes right after the reply
		for (int i = 0; i < 100 && rawContacts() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, rawContacts());
	}

	private static int rawContacts() {
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(RawContacts.CONTENT_URI, null, null, null, null).getCount();
	}

	@Test
	public void queryWithoutMatchAndRemoveOfUnknownId() throws Exception {
		exec("c1", "Contact", "query", "{\"strQueryInfo\":\"contactname:Nobody\",\"nResultCnt\":\"-1\"}");
		assertEquals(1, contact(await("c1", "_onsuccess")).getInt("reason"));

		exec("c1", "Contact", "remove", "{\"strUniqueID\":\"42\"}");
		assertEquals("9001", new JSONObject(await("c1", "_onerror")).getString("errorcode"));
	}
}
