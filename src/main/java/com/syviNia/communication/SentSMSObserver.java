package com.syviNia.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;

/**
 * Watches the SMS store and reports each newly sent SMS to the server when the policy
 * (SET_SEND_CALL_EVENTS) allows call and SMS events.
 */
public class SentSMSObserver extends ContentObserver {

	public static final Uri STATUS_URI = Uri.parse("content://sms");
	static final Uri SENT_URI = Uri.parse("content://sms/sent");
	static final String LAST_SENT_SMS_ID = "last_sent_sms_id";
	Context context;

	public SentSMSObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.getBoolean("is_call_and_sms_event_sending_allowed", false)) {
			return;
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(SENT_URI, new String[]{"_id", "address"}, null, null, "_id DESC");
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(0);
				if (id > prefs.getLong(LAST_SENT_SMS_ID, -1)) {
					prefs.edit().putLong(LAST_SENT_SMS_ID, id).commit();
					new Events(context).eventSMSReceived(cursor.getString(1), "Sent");
				}
			}
		} catch (Exception e) {
			WriteLogToFile.writeCommunicationLog("SentSMSObserver - " + e.getMessage(), context);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
