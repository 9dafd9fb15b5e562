package com.syviNia.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Test double for the telephony provider's content://sms, kept in an in-memory table. */
public class FakeSmsProvider extends ContentProvider {

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sms (_id integer primary key autoincrement, thread_id integer, address text,"
				+ " person text, date integer, read integer, type integer, body text)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query("sms", projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (!v.containsKey("type"))
			v.put("type", "sent".equals(uri.getLastPathSegment()) ? 2 : 1);
		if (!v.containsKey("thread_id"))
			v.put("thread_id", 1);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, v));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("sms", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("sms", values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
