/*
 * Receives FCM data messages and passes the numeric "fstatus" field with the "syncid" field to
 * CommonUtilities.callMainIntentServiceUsingFeatureStatus. New tokens are saved under
 * "registration_id" in default shared preferences, the same key AppUpdateReceiver writes.
 */
package com.syviNia.mdm.adp;

import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.antiTheftCloud.CommonUtilities;
import com.syviNia.common.WriteLogToFile;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "MyFirebaseMessage";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);
        // The message text comes from a string resource, not from the payload, and is only logged.
        String myMessage_text = getString(R.string.gcm_message);
        String myStatus = (String) remoteMessage.getData().get("fstatus");
        String strSyncId = (String)remoteMessage.getData().get("syncid");

        WriteLogToFile.writeCommunicationLog("FCM message--->"+myMessage_text,this);
        WriteLogToFile.writeCommunicationLog("FCM myStatus--->"+myStatus,this);
        WriteLogToFile.writeCommunicationLog("FCM strSyncId--->"+strSyncId,this);

        Log.e("FCM message " , myStatus + "   "+strSyncId);

        int c2dmHelper_Status;
        try {
            // A missing or non-numeric "fstatus" makes parseInt throw, and the catch drops the
            // message without dispatch; for example, "12" dispatches 12, while "abc" does nothing.
            c2dmHelper_Status = Integer.parseInt(myStatus);
            Log.v(TAG, "feature status - " + c2dmHelper_Status);
            // Status 8192 is ignored
            if (c2dmHelper_Status == 8192) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        WriteLogToFile.write_general_log(
                "MyFirebaseMessageFeature-Status_from_server="
                        + c2dmHelper_Status, this);
        // strSyncId is null when the payload has no "syncid" key, and it is passed on as is.
        CommonUtilities.callMainIntentServiceUsingFeatureStatus(this,c2dmHelper_Status, strSyncId);
        WriteLogToFile.write_general_log("FCM Service - onMessage Received Message ", this);

    }

    @Override
    public void onNewToken(String str)
    {
        super.onNewToken(str);
        Log.d(TAG, "Firebase Messaging Token - " + str);

        // The token is only stored locally here; unlike AppUpdateReceiver, it is not sent through
        // Events.
        PreferenceManager.getDefaultSharedPreferences(
                this).edit().putString("registration_id", str).apply();
        WriteLogToFile.write_general_log("Firebase Updated " + str,this);

    }
}
