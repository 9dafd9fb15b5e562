/*
 * Exports every contact as a vCard into one file in the app's backup directory on its own thread,
 * reporting to a Handler through Bundles keyed "status", "totalCount", "message" and "count". The
 * constructor queries all contacts; run opens the output file and loops over the cursor, calling
 * get for each row, which streams that contact's vCard by lookup key and appends it. Status values
 * are "start", "noSDCard", "noContacts", "notEnoughMemory" and "over", with count-only messages in
 * between. changehandler lets a new handler take over mid-export, and doStop sets the static stop
 * flag that ends the loop.
 */
package com.syviNia.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressThread extends Thread {

	Handler mHandler;
	public int totalCount = 0;
	Context context;
	Cursor contactCursor = null;
	String data = new String();
	int contactCounter;
	FileOutputStream mFileOutputStream;
	String vfile;
	/**
	 * Static, so each new instance's constructor overwrites the path seen by all instances.
	 */
	public static String storage_path;
	public static boolean stop;

	public ProgressThread(Handler h, Context context, String vfile) {
		// store the handler as we would need it again through out the class
		mHandler = h;
		this.context = context;
		this.vfile = vfile;

		storage_path = commonGlobalVariables.getDirectoryPath(context)
				+ File.separator + vfile;
		contactCursor = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

	}

	// Switches to a new handler and re-sends the current progress state
	synchronized public void changehandler(Handler inputhandler) {

		WriteLogToFile.write_general_log("ProgressThread - changehandler",
				context);
		mHandler = inputhandler;
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		// Rebuilds the same "start" bundle run sends, but with the current contactCounter, so a
		// handler attached mid-export continues from the current position; it reads the cursor, so
		// it depends on closeOutput not having run yet.
		totalCount = contactCursor.getCount();
		bundle.putString("status", "start");
		bundle.putInt("totalCount", contactCursor.getCount());
		// String.format substitutes vfile into any format specifier in the resource text after the
		// quote is appended.
		String parta = context.getString(R.string.exporting_contacts_to) + " \"";
		String text = String.format(parta, vfile);
		bundle.putString("message", text);
		bundle.putInt("count", contactCounter);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	synchronized public void doStop() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.backup_cancel);
		builder.setMessage(R.string.are_you_sure_you_want_to_stop_);
		builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stop = true;
				dialog.dismiss();
				Intent intent = new Intent(context, CanclePopup.class);
				context.startActivity(intent);

			}
		});
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stop = false;
				dialog.dismiss();
			}
		});
		builder.show();

		
	}

	// The method that does the work of writing data to file
	public void get(Cursor cursor) throws IOException {

		WriteLogToFile.write_general_log("ProgressThread - get", context);
		// The lookup key is what CONTENT_VCARD_URI expects appended, giving a URI whose content is
		// that one contact's vCard.
		String id = cursor.getString(cursor.getColumnIndex("lookup"));

		Uri uri = Uri.withAppendedPath(
				ContactsContract.Contacts.CONTENT_VCARD_URI, id);
		// FileNotFoundException from this call is an IOException, so it also reaches run's
		// "notEnoughMemory" path.
		AssetFileDescriptor fd = context.getContentResolver()
				.openAssetFileDescriptor(uri, "r");
		InputStream fi = null;
		try {
			FileDescriptor fdf = fd.getFileDescriptor();
			fi = new FileInputStream(fdf);
			// Read to the end: the declared length may be unknown, and one read may return less.
			byte[] buffer = new byte[8192];
			for (int len; (len = fi.read(buffer)) != -1;) {
				mFileOutputStream.write(buffer, 0, len);
			}
			// Flushed after each contact so its vCard is written out before the next one is read.
			mFileOutputStream.flush();
			System.gc();

		} catch (IOException e1) {
			e1.printStackTrace();
			// Rethrown so run can report the failure and stop; the nested finally closes the input
			// stream first and still closes the descriptor if that close throws.
			throw e1;
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} finally {
				fd.close();
			}
		}
	}

	/**
	 * Closes both the output stream and the contact cursor, so every exit from run calls it; a
	 * null stream, left when there are no contacts, is skipped.
	 */
	private void closeOutput() {
		try {
			if (mFileOutputStream != null) {
				mFileOutputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		contactCursor.close();
	}

	public void run() {

		stop = false;
		// The file is opened only when there are contacts, and opened with append false so any
		// earlier export in the same file is truncated.
		if (contactCursor.getCount() > 0) {
			File vcardfile = new File(storage_path);
			try {
				mFileOutputStream = new FileOutputStream(storage_path, false);
			} catch (Exception e2) {
				// Any failure to open the file is reported as "noSDCard" and ends the thread.
				e2.printStackTrace();
				Log.v("error", String.valueOf(e2.getMessage()));

				e2.getMessage();

				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("status", "noSDCard");
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				closeOutput();
				return;
			}

		}

		contactCursor.moveToFirst();
		// Starts at 1, so the "start" message reports count 1 before any contact is written.
		contactCounter = 1;

		totalCount = contactCursor.getCount();

		if (totalCount == 0) {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("status", "noContacts");
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			closeOutput();
			return;
		}

		else if (context.getExternalFilesDir(null) == null) {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("status", "noSDCard");
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			closeOutput();
			return;

		} else {
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putString("status", "start");
			bundle.putInt("totalCount", contactCursor.getCount());

			String parta = context.getString(R.string.exporting_contacts_to) + " \"";
			String text = String.format(parta, vfile);
			bundle.putString("message", text);
			bundle.putInt("count", contactCounter);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			// stop is checked once per contact, so a confirmed stop ends the loop after the
			// current vCard and still leads to "over".
			while (!contactCursor.isAfterLast() && (stop != true)) {

				try {
					get(contactCursor);
				} catch (IOException e) // Reported to the handler as not enough memory
				{
					Message msg2 = Message.obtain();
					Bundle bundle2 = new Bundle();
					bundle2.putString("status", "notEnoughMemory");
					msg2.setData(bundle2);
					mHandler.sendMessage(msg2);
					closeOutput();
					return;
				}

				contactCursor.moveToNext();

				bundle = new Bundle();
				// Post-increment sends the value before adding one: with 3 contacts the counts
				// sent after each write are 1, 2 and 3, matching the contacts written.
				bundle.putInt("count", contactCounter++);
				msg = Message.obtain();
				msg.setData(bundle);
				mHandler.sendMessage(msg);

			}
			// Sent both when every contact was written and when stop ended the loop.
			msg = Message.obtain();
			bundle = new Bundle();
			bundle.putString("status", "over");
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			closeOutput();
			return;
		}
	}
}
