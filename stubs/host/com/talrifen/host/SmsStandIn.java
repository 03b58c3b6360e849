/*
 * Stand-in for the host's SMS and MMS providers (authorities sms and mms), which Robolectric does
 * not have: messages in an in-memory SQLite database with the columns the project's SMS calls
 * use. content://sms lists every message, content://sms/inbox the received ones (type 1),
 * content://sms/sent the sent ones (type 2), content://sms/<id> one message; content://mms holds
 * the MMS messages. A message without a date gets the current time, and every change is announced
 * on the URI it was made through. AndroidHost.prepare() registers it for both authorities.
 */
package com.talrifen.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class SmsStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : new String[] { "sms", "mms" }) {
			db.execSQL("CREATE TABLE " + table
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, type INTEGER)");
		}
		return true;
	}

	/** The column and value that pick the URI's box or message, or null for all messages. */
	private static String[] scope(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			return null;
		}
		String last = segments.get(segments.size() - 1);
		if (last.equals("inbox")) {
			return new String[] { "type", "1" };
		}
		if (last.equals("sent")) {
			return new String[] { "type", "2" };
		}
		return new String[] { "_id", last };
	}

	static String where(String[] scope, String selection) {
		if (scope == null) {
			return selection;
		}
		return scope[0] + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	static String[] args(String[] scope, String[] selectionArgs) {
		if (scope == null) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = scope[1];
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] scope = scope(uri);
		Cursor cursor = db.query(uri.getAuthority(), projection, where(scope, selection), args(scope, selectionArgs),
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		String[] scope = scope(uri);
		if (scope != null && scope[0].equals("type")) {
			row.put("type", scope[1]);
		}
		if (!row.containsKey("date")) {
			row.put("date", System.currentTimeMillis());
		}
		long id = db.insert(uri.getAuthority(), "_id", row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] scope = scope(uri);
		int count = db.update(uri.getAuthority(), values, where(scope, selection), args(scope, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] scope = scope(uri);
		int count = db.delete(uri.getAuthority(), where(scope, selection), args(scope, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
