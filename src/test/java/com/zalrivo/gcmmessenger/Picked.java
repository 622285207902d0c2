/*
 * Answers queries for both providers from two static fields that the tests set before a pick. The
 * media authority gets a _data row with picturePath. A contacts path starting with /data gets a
 * data1 row with number. Any other contacts query gets contact 7, with has_phone_number 1, or 0
 * when number is null.
 */
package com.zalrivo.gcmmessenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** The phone's contacts and media providers, handing over the contact or the picture that the user picks. */
public class Picked extends ContentProvider {
	static String number, picturePath;

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor rows;
		if (uri.getAuthority().equals("media")) {
			rows = new MatrixCursor(new String[] { "_data" });
			rows.addRow(new Object[] { picturePath });
		} else if (uri.getPath().startsWith("/data")) {
			rows = new MatrixCursor(new String[] { "data1" });
			rows.addRow(new Object[] { number });
		} else {
			rows = new MatrixCursor(new String[] { "_id", "has_phone_number" });
			rows.addRow(new Object[] { "7", number == null ? "0" : "1" });
		}
		return rows;
	}

	@Override
	public boolean onCreate() {
		// The remaining operations do nothing, since the tests only read.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
