package com.syviNia.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Test double for the contacts provider: contacts by lookup key, each with its vCard. */
public class FakeContactsProvider extends ContentProvider {

	final Map<String, String> vcards = new LinkedHashMap<>();
	/** Contacts whose vCard is served without a declared length, as a streamed one is. */
	final Set<String> undeclaredLength = new HashSet<>();

	public void add(String lookup, String name) {
		vcards.put(lookup, "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEND:VCARD\r\n");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "lookup", "display_name" });
		int id = 1;
		for (String lookup : vcards.keySet())
			c.addRow(new Object[] { id++, lookup, lookup });
		return c;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String vcard = vcards.get(uri.getLastPathSegment());
		if (vcard == null)
			throw new FileNotFoundException(uri.toString());
		try {
			File f = File.createTempFile("vcard", ".vcf");
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(vcard.getBytes("UTF-8"));
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0,
					undeclaredLength.contains(uri.getLastPathSegment()) ? AssetFileDescriptor.UNKNOWN_LENGTH : f.length());
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
