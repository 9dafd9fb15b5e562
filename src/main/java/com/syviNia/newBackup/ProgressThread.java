package com.syviNia.newBackup;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** This class contains the implementation of exporting contacts to a file *******************/
public class ProgressThread extends Thread {
	/**
	 * Exports every contact as a vCard, appended one after another into a single file, and reports
	 * status, totals and progress to mHandler as Bundles.
	 */
	Handler mHandler;
	Cursor contactCursor = null;
	String data = new String();
	private boolean stop = false;
	public int totalCount = 0;
	Context context;
	FileOutputStream mFileOutputStream;
	private String storage_path;
	String vfile;
	int contactCounter;

	public ProgressThread(Handler h, Context c, String file) {

		/* Save some information and initialize the handler ***********************/
		mHandler = h;
		context = c;
		vfile = file;
		// The target file sits in the app's backup directory under the given name.
		storage_path = commonGlobalVariables.getDirectoryPath(context)
				+ File.separator + vfile;
		// The cursor is queried on the caller's thread when the thread object is built, not when
		// it runs.
		contactCursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

	}

	/**
	 * Swaps the receiving handler and re-sends the "start" state with the current count, so a new
	 * receiver can rebuild its progress dialog.
	 */
	public synchronized void changehandler(Handler h) {

		mHandler = h;

		Message msg = Message.obtain();

		Bundle b = new Bundle();

		totalCount = contactCursor.getCount();
		b.putString("status", "start");
		b.putInt("totalCount", contactCursor.getCount());
		b.putString("message", String.format(
				context.getString(R.string.exporting_contacts_to) + " \"",
				vfile));
		b.putInt("count", contactCounter);

		msg.setData(b);

		mHandler.sendMessage(msg);
	}

	/* Set stop to true ********************************************************/
	public synchronized void doStop() {
		stop = true;
	}

	public void get(Cursor result) {
		try {
			String lookupKey = result.getString(result
					.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI,
					lookupKey);
			AssetFileDescriptor fd;

			fd = context.getContentResolver().openAssetFileDescriptor(uri,
					"r");
			FileInputStream fis = fd.createInputStream();
			// Read to the end: the declared length may be unknown, and one read may return less.
			byte[] buf = new byte[8192];
			for (int len; (len = fis.read(buf)) != -1;) {
				mFileOutputStream.write(buf, 0, len);
			}
			fis.close();
			mFileOutputStream.flush();
			System.gc();
		} catch (Exception e) {
			/* Some problem occurred in exporting contact, report the problem **********/
			e.printStackTrace();

		}
	}

	/** Export all contacts to a file ***/
	public void run() {

		if (contactCursor.getCount() > 0) {

			File contactExportFile = new File(storage_path);

			try {
				// Opens with append set to false, so each export replaces any earlier backup file
				// of the same name.
				mFileOutputStream = new FileOutputStream(storage_path,
						false);

			} catch (Exception e) {
				e.printStackTrace();
				Log.v("error", String.valueOf(e.getMessage()));
				/* Some error occurred on export **************/
				e.getMessage();
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("status", "noSDCard");
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				return;
			}

		}

		Cursor result = contactCursor;
		// Counting starts at 1, so the first progress message reports 1 after the first contact
		// has been written.
		contactCounter = 1;
		result.moveToFirst();
		Message msg = null;
		Bundle b = null;

		totalCount = contactCursor.getCount();

		if (totalCount == 0) {

			/* No contacts in the phone, so inform the same *******************/
			msg = Message.obtain();
			b = new Bundle();
			b.putString("status", "noContacts");
			msg.setData(b);

			mHandler.sendMessage(msg);

			return;

		}

		// Checked after the output stream has already been opened.
		if (context.getExternalFilesDir(null) == null) {

			/* Inform the user that the phone doesn't have an SD Card **********/
			msg = Message.obtain();
			b = new Bundle();
			b.putString("status", "noSDCard");
			msg.setData(b);

			mHandler.sendMessage(msg);

			return;
		}

		{

			msg = Message.obtain();
			b = new Bundle();
			b.putString("status", "start");
			b.putInt("totalCount", contactCursor.getCount());
			b.putString("message", String.format(
					context.getString(R.string.exporting_contacts_to) + " \"",
					vfile));
			b.putInt("count", contactCounter);
			msg.setData(b);

			/* Report how many backup records are there to be exported ********/
			mHandler.sendMessage(msg);

		}

		/* Keep processing the cursor and exporting into the file ******/
		while (!(result.isAfterLast()) && !stop) {
			// get() catches its own exceptions, so a contact that fails is skipped and the loop
			// moves on.
			try {
				get(result);
			} catch (Exception e) {
				/* Not enough memory to export all contacts *********/
				msg = Message.obtain();
				b = new Bundle();
				b.putString("status", "notEnoughMemory");
				msg.setData(b);

				mHandler.sendMessage(msg);

				return;
			}

			result.moveToNext();

			b = new Bundle();
			b.putInt("count", contactCounter);
			msg = Message.obtain();
			msg.setData(b);
			mHandler.sendMessage(msg);

			contactCounter++;
		}

		// The file written is the one RestoreContactFromclientThread restores.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("last_contact_backup", vfile).apply();

		// Sent both on normal completion and after doStop(), so the receiver treats a stopped run
		// the same as a finished one.
		msg = Message.obtain();
		b = new Bundle();
		b.putString("status", "over");
		msg.setData(b);
		mHandler.sendMessage(msg);

		return;
	}

}
