/*
 * Stand-in for the host's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: raw contacts, their data rows and groups in an in-memory SQLite database, with
 * the columns the project's contact calls use. A raw contact is its own contact (contact_id),
 * named by its structured name's display name (display_name); deleting a raw contact deletes its
 * data rows. AndroidHost.prepare() registers it.
 */
package com.talrifen.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder(
				"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL(data.append(", data15 BLOB)").toString());
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, sourceid TEXT,"
				+ " deleted INTEGER, should_sync INTEGER, group_visible INTEGER)");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, (SELECT n.data1 FROM data n"
				+ " WHERE n.raw_contact_id = data.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
				+ "') AS display_name FROM data");
		return true;
	}

	/** raw_contacts, data or groups. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri).equals("data") ? "view_data" : table(uri);
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (table(uri).equals("data")) {
			// the selection may name the view's columns
			selection = "_id IN (SELECT _id FROM view_data WHERE " + selection + ")";
		}
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(table(uri), selection, selectionArgs);
		db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
