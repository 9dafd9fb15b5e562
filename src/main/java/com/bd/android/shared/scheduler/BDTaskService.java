/*
 * Runs tasks fired by the GCM network manager by turning each into an app-local broadcast. For a
 * task tag, onRunTask reads the task's JSON entry from BDTaskScheduler's preferences. It removes
 * the entry if the task is one-off, then broadcasts the stored action with its code and payload as
 * extras. onInitializeTasks asks the scheduler to reschedule every stored entry.
 */
package com.bd.android.shared.scheduler;

import android.content.Context;
import android.content.Intent;

import com.bd.android.shared.BDUtils;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that runs the tasks scheduled through the {@link BDTaskScheduler}.
 * For each task it broadcasts the stored task action, with the request code and payload as extras.
 */
public class BDTaskService extends GcmTaskService {

    private static final String TAG = BDTaskService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public int onRunTask(TaskParams params) {
        // With no application context, success is returned so the task is not retried.
        final Context context = getApplicationContext();
        if (context == null) {
            return GcmNetworkManager.RESULT_SUCCESS;
        }
        String tag = params.getTag();
        BDUtils.logDebugError(TAG, "onRunTask(..) tag = " + tag);
        if (tag == null) {
            return GcmNetworkManager.RESULT_FAILURE;
        }
        // The entry must be read before removeFromPrefIfOneOff runs. Reversing the two calls would
        // drop a one-off task's data before it is used.
        String data = BDTaskScheduler.getInstance(context).optStringData(tag);
        BDTaskScheduler.getInstance(context).removeFromPrefIfOneOff(tag);
        // A tag with no stored entry, such as one cancelled through BDTaskScheduler, is reported
        // as failed and broadcasts nothing.
        if (data == null) {
            return GcmNetworkManager.RESULT_FAILURE;
        }

        //create the intent
        Intent i = new Intent();
        String action = (String) getValue("action", data);
        if (action == null) {
            return GcmNetworkManager.RESULT_FAILURE;
        }
        i.setAction(action);
        // Limiting the broadcast to this package means only the app's own receivers for the action
        // get it.
        i.setPackage(context.getPackageName());
        // The code is stored as a JSON number, and the cast unboxes it for the "request_code"
        // extra.
        Object code = getValue("code", data);
        if(code != null) {
            i.putExtra("request_code", (int) code);
        }
        // data is reused here: it changes from the whole JSON entry to just its "data" field,
        // which becomes the "payload" extra when present.
        data = (String) getValue("data", data);
        if (data != null) {
            i.putExtra("payload", data);
        }
        //and send it
        context.sendBroadcast(i);
        BDUtils.logDebugError(TAG, "sendBroadcast(..) tag = " + tag);
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        // Play services calls onInitializeTasks when previously scheduled tasks were removed.
        // Rescheduling rebuilds them from the stored preferences.
        BDTaskScheduler.getInstance(getApplicationContext()).rescheduleTasks();
    }

    /**
     * Parses the whole JSON string on each call. It returns null both for a missing key and for
     * text that is not valid JSON.
     */
    private Object getValue(String key, String data) {
        try {
            return new JSONObject(data).opt(key);
        } catch (JSONException e) {
            BDUtils.logDebugError(TAG, "getValue(..) " + e.getMessage());
        }
        return null;
    }
}
