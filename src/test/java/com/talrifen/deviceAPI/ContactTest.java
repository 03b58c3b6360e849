/*
 * Drives the Contact object "c1" through DeviceApiRun's exec and reads its replies with await,
 * checking each reply against the device's contacts provider. Setup grants contact permissions and
 * constructs the object. Replies are JSON arrays of records that hold a reason and a contacts
 * object, and contact() requires exactly one. column() reads one contact's data rows straight from
 * the provider, so the tests can see where append and update put each field and that update keeps
 * rows in their order.
 */
package com.talrifen.deviceAPI;

import static com.talrifen.deviceAPI.DeviceApiRun.await;
import static com.talrifen.deviceAPI.DeviceApiRun.exec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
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
		// The reply is the assertion message, so a failure shows it in full.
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
		// The uniqueid from the append reply serves as the raw contact id in every later step and
		// in column().
		String id = appended.getJSONObject("contacts").getString("uniqueid");
		assertEquals("Kim Bo", appended.getJSONObject("contacts").getJSONObject("contactname").getString("displayname"));

		// The dash in the stored 010-1234 does not stop the query 0101234 from matching.
		exec("c1", "Contact", "query", "{\"strQueryInfo\":\"phonenumbers:0101234\",\"nResultCnt\":\"-1\"}");
		JSONObject found = contact(await("c1", "_onsuccess", 1));
		assertEquals("1", found.getString("reason"));
		assertEquals(id, found.getJSONObject("contacts").getString("uniqueid"));

		exec("c1", "Contact", "update", "{\"uniqueid\":\"" + id + "\","
				+ "\"phonenumbers\":[{\"value\":\"010-9999\",\"type\":\"4\",\"label\":\"\"}]}");
		JSONObject updated = contact(await("c1", "_onsuccess", 2));
		assertEquals("3", updated.getString("reason"));
		// The update replaces the phone list: the single number is now 010-9999 with type 4.
		JSONObject phone = updated.getJSONObject("contacts").getJSONArray("phonenumbers").getJSONObject(0);
		assertEquals("010-9999", phone.getString("value"));
		assertEquals("4", phone.getString("type"));

		exec("c1", "Contact", "remove", "{\"strUniqueID\":\"" + id + "\"}");
		JSONObject removed = contact(await("c1", "_onsuccess", 3));
		assertEquals("4", removed.getString("reason"));
		// The remove reply still carries the removed contact's uniqueid.
		assertEquals(id, removed.getJSONObject("contacts").getString("uniqueid"));
		// the provider row goes right after the reply
		for (int i = 0; i < 100 && rawContacts() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, rawContacts());
	}

	private static int rawContacts() {
		// Counts every raw contact on the device, so 0 means the appended one is gone.
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(RawContacts.CONTENT_URI, null, null, null, null).getCount();
	}

	@Test
	public void queryWithoutMatchAndRemoveOfUnknownId() throws Exception {
		exec("c1", "Contact", "query", "{\"strQueryInfo\":\"contactname:Nobody\",\"nResultCnt\":\"-1\"}");
		// Even with no match, the reply holds exactly one record, with reason 1.
		assertEquals(1, contact(await("c1", "_onsuccess")).getInt("reason"));

		exec("c1", "Contact", "remove", "{\"strUniqueID\":\"42\"}");
		// An unknown id gets _onerror 9001 rather than a success reply.
		assertEquals("9001", new JSONObject(await("c1", "_onerror")).getString("errorcode"));
	}

	/** The data column of the contact's rows of that mimetype, in _id order, joined with "|". */
	private static String column(String id, String mimetype, String column) {
		Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
				new String[] { column }, "raw_contact_id = ? AND mimetype = ?", new String[] { id, mimetype }, "_id");
		StringBuilder values = new StringBuilder();
		while (rows.moveToNext()) {
			// "|" goes only between values, e.g. "0303|0404".
			values.append(values.length() == 0 ? "" : "|").append(rows.getString(0));
		}
		rows.close();
		return values.toString();
	}

	@Test
	public void appendThenUpdateKeepsEachFieldInItsPlace() throws Exception {
		exec("c1", "Contact", "append", "{\"phonenumbers\":[{\"value\":\"0101\",\"type\":\"6\",\"label\":\"\"},"
				+ "{\"value\":\"0202\",\"type\":\"4\",\"label\":\"\"}],"
				+ "\"addresses\":[{\"street\":\"Main St 1\",\"city\":\"Springfield\",\"region\":\"Ohio\","
				+ "\"postcode\":\"45501\",\"country\":\"US\",\"type\":\"4\",\"label\":\"\"}],"
				+ "\"organizations\":[{\"title\":\"Clerk\",\"company\":\"Acme\",\"department\":\"\",\"type\":\"10\",\"label\":\"\"}],"
				+ "\"categories\":[{\"value\":\"\",\"type\":\"\",\"label\":\"Friends\"}],"
				+ "\"birthday\":\"1980-03-15\"}");
		JSONObject appended = contact(await("c1", "_onsuccess", 0)).getJSONObject("contacts");
		String id = appended.getString("uniqueid");
		JSONObject address = appended.getJSONArray("addresses").getJSONObject(0);
		assertEquals("Springfield", address.getString("city"));
		assertEquals("Ohio", address.getString("region"));
		// The city also lands in the provider's own CITY column, not only in the reply.
		assertEquals("Springfield", column(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY));
		// the first group on the device is the contact's
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The group row titled after the category label; its _id must be what the contact's
		// membership row points at.
		Cursor group = resolver.query(Groups.CONTENT_URI, new String[] { Groups._ID }, "title = 'Friends'", null, null);
		group.moveToFirst();
		assertEquals(group.getString(0), column(id, GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID));

		// the contact's anniversary, added on the device
		ContentValues anniversary = new ContentValues();
		// Added straight to the provider, outside Contact, to show that update leaves rows it was
		// not given.
		anniversary.put(Data.RAW_CONTACT_ID, id);
		anniversary.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		anniversary.put(Event.START_DATE, "2005-06-01");
		anniversary.put(Event.TYPE, Event.TYPE_ANNIVERSARY);
		resolver.insert(Data.CONTENT_URI, anniversary);

		exec("c1", "Contact", "update", "{\"uniqueid\":\"" + id + "\","
				+ "\"phonenumbers\":[{\"value\":\"0303\",\"type\":\"6\",\"label\":\"\"},"
				+ "{\"value\":\"0404\",\"type\":\"4\",\"label\":\"\"}],"
				+ "\"organizations\":[{\"title\":\"Head\",\"company\":\"Acme\",\"department\":\"\",\"type\":\"10\",\"label\":\"\"}],"
				+ "\"categories\":[{\"value\":\"\",\"type\":\"\",\"label\":\"Family\"}],"
				+ "\"birthday\":\"1980-03-16\"}");
		JSONObject updated = contact(await("c1", "_onsuccess", 1)).getJSONObject("contacts");
		assertEquals("1980-03-16", updated.getString("birthday"));
		// Both numbers are rewritten in their original row order: 0101 becomes 0303 and 0202
		// becomes 0404.
		assertEquals("0303|0404", column(id, "vnd.android.cursor.item/phone_v2", "data1"));
		// The birthday row changed in place and the anniversary survived; the birthday comes first
		// because its row has the lower _id.
		assertEquals("1980-03-16|2005-06-01", column(id, Event.CONTENT_ITEM_TYPE, Event.START_DATE));
		Cursor renamed = resolver.query(Groups.CONTENT_URI, new String[] { Groups.TITLE }, null, null, null);
		renamed.moveToFirst();
		// The category change shows up as the first group's title now reading Family.
		assertEquals("Family", renamed.getString(0));
	}
}
