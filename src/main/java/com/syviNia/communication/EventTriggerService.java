/*
 * A started service that flushes pending events on each start, through
 * CommunicateWithLocalServerCloud in cloud mode or by resending each event table row through
 * CommunicateWithLocalServer otherwise. It returns START_NOT_STICKY, so the system does not
 * restart it after killing it.
 */
package com.syviNia.communication;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.syviNia.common.Database;
import com.syviNia.common.commonGlobalVariables;

public class EventTriggerService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		commonGlobalVariables.startForegroundWithCommonNotification(this);
		if (commonGlobalVariables.isCloud(this)) {
			try
			{
				new CommunicateWithLocalServerCloud(this).execute();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}

		} else {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String server = sharedPreferences.getString("server_name", "1111");
			// The send ignores these values: it rereads server_name and uses port 2225.
			int port = sharedPreferences.getInt("server_port", 1111);
			readFromEventTable(server, port);
		}

		return Service.START_NOT_STICKY;
	}

	public void readFromEventTable(String server, int port) {
		Cursor cursor;
		boolean hasRecords;
		Database db;

		db = new Database(this);
		db.open();

		if (db.isEntryinEventTable()) {
			cursor = db.queueAll();
			hasRecords = cursor.moveToFirst();

			while(hasRecords)
			{
				String fileName =cursor.getString(cursor.getColumnIndex("_id"));
				String message = cursor.getString(cursor.getColumnIndex("key_event"));

				// onStartCommand runs on the main thread, so each call starts its own thread. The
				// threads queue on the shared lock and the loop does not wait for them.
				new CommunicateWithLocalServer(this, server, port, message, 0).communicate();
				hasRecords = cursor.moveToNext();
			}
			cursor.close();
		}
		db.close();
		// The local path stops the service once the send threads have started, not once they
		// finish; the cloud path never calls stopSelf.
		stopSelf();
	}
}
