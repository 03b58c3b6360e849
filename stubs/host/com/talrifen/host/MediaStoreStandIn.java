/*
 * Stand-in for the host's media provider (authority media), which Robolectric does not have:
 * image rows in an in-memory SQLite database with the columns that the project's camera calls and
 * MediaStore.Images.Media.insertImage use, each naming its file in the DATA column (_data).
 * content://media/<volume>/images/media is every image, .../images/media/<id> one image. Android's
 * scan of a file (the call scan_file, made when a capture intent with a file:// output leaves the
 * app) answers the file's row, made from its path when it has none. An image inserted without a
 * file gets one, named by its row, in the shared Pictures folder, which openFile opens.
 * AndroidHost.prepare() registers it.
 */
package com.talrifen.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
				+ " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER)");
		return true;
	}

	/** The column and value that pick the URI's image, or null for every image. */
	private static String[] scope(Uri uri) {
		String last = uri.getLastPathSegment();
		return TextUtils.isDigitsOnly(last) ? new String[] { MediaStore.Images.Media._ID, last } : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] scope = scope(uri);
		return db.query("images", projection, SmsStandIn.where(scope, selection), SmsStandIn.args(scope, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("images", MediaStore.Images.Media._ID, values);
		if (!values.containsKey(MediaStore.Images.Media.DATA)) {
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			ContentValues file = new ContentValues();
			file.put(MediaStore.Images.Media.DATA, new File(pictures, id + ".jpg").getPath());
			db.update("images", file, MediaStore.Images.Media._ID + " = ?", new String[] { String.valueOf(id) });
		}
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] scope = scope(uri);
		return db.update("images", values, SmsStandIn.where(scope, selection), SmsStandIn.args(scope, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] scope = scope(uri);
		return db.delete("images", SmsStandIn.where(scope, selection), SmsStandIn.args(scope, selectionArgs));
	}

	/** The image's own file, made with its folders when it is opened for writing. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor row = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			if (!row.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(row.getString(0));
			file.getParentFile().mkdirs();
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		} finally {
			row.close();
		}
	}

	/** scan_file: the row of the file at arg's path, as a content URI in EXTRA_STREAM. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		String[] path = { arg };
		long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(_id), 0) FROM images WHERE _data = ?", path);
		if (id == 0) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, arg);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(arg).getName());
			id = db.insert("images", MediaStore.Images.Media._ID, values);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
