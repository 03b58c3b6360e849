/*
 * A content observer that, on each change, queries the sent SMS box newest first, or the MMS store
 * when the type is "MMS". It reports only when SmsHandler's watch flag is on and the row count
 * exceeds SmsHandler's saved count. It then sends the newest row's id, number and body for
 * SmsHandler's object id, clears the flag and unregisters itself from its cursor. Any other change
 * leaves the watch running.
 */
package com.talrifen.deviceAPI;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.talrifen.Native;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the sent box after SmsHandler.sendSMS: once it holds more rows than SmsHandler counted,
 * the newest one is reported to SmsHandler's object as "_onsendmessage" and the watch ends.
 */
public class SendedMessageObserber extends ContentObserver {
	private static final String LOG_TAG = "SendedMessageObserber";

	private final ContentResolver contentResolver;
	private final Cursor cursor;
	private final String messageType;

	public SendedMessageObserber(Handler handler, ContentResolver contentResolver, Cursor cursor, String messageType) {
		super(handler);
		this.contentResolver = contentResolver;
		this.cursor = cursor;
		this.messageType = messageType;
	}

	@Override
	public void onChange(boolean selfChange) {
		if (!SmsHandler.mSmsObserverFlag) {
			return;
		}
		Uri uri = Uri.parse("MMS".equals(messageType) ? "content://mms" : "content://sms/sent");
		Cursor sent = contentResolver.query(uri, null, null, null, "_id DESC");
		if (sent == null) {
			return;
		}
		try {
			// A count at or below the saved one means the change did not add a sent message, so
			// the watch stays on.
			if (sent.getCount() <= SmsHandler.mCountQuery || !sent.moveToFirst()) {
				return;
			}
			JSONObject paramsObj = new JSONObject();
			paramsObj.put("smsid", sent.getString(sent.getColumnIndex("_id")));
			// The address and body columns may be missing; a missing column just leaves its key
			// out of the event.
			int address = sent.getColumnIndex("address");
			if (address >= 0) {
				paramsObj.put("phonenumber", sent.getString(address));
			}
			int body = sent.getColumnIndex("body");
			if (body >= 0) {
				paramsObj.put("message", sent.getString(body));
			}
			// The flag is cleared and the observer removed before the event is sent, so later
			// changes are ignored.
			SmsHandler.mSmsObserverFlag = false;
			cursor.unregisterContentObserver(this);
			cursor.close();
			Native.SendDeviceEvent(SmsHandler._id, Constant.ONSENDMESSAGE, paramsObj.toString());
		} catch (JSONException e) {
			Log.e(LOG_TAG, "onChange", e);
		} finally {
			sent.close();
		}
	}
}
