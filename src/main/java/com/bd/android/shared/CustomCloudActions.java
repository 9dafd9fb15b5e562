/*
 * Sends a JSON-RPC request to a cloud service through BdCloudComm and folds the reply into one int
 * status, and defers or cancels a cloud action through BDTaskScheduler. postDelayed packs service,
 * method, app id and payload into a JSON string stored as the task data under a tag, and
 * clearDelayedAction cancels by that same tag, so both calls must pass the same tag string.
 */
package com.bd.android.shared;

import android.content.Context;

import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.scheduler.BDTaskScheduler;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCloudActions {
    static final String TAG = "CustomCloudActions";

    public static class JSON {

        public final static String METHOD = "method";
        public final static String SERVICE = "service";
        public final static String APP_ID = "app_id";
        public final static String APP_PASSWORD = "antitheft.android.apppin";
        public final static String PAYLOAD = "payload";

    }
    /**
     * Returned when the reply is well formed but its status is neither "ok" nor 0.
     */
    private static final int STATUS_NOT_OK = -4401;

    private static String EXTRA_PAYLOAD = "EXTRA_PAYLOAD";

    /**
     * Returns 200 only when HTTP is 200, the response has "result" and the result's "status" is
     * accepted. Otherwise it returns a non-200 HTTP code unchanged, -108 when "result" or "status"
     * is missing, -101 on a JSONException or a null response, and -4401 for any other status.
     */
    public static int sendCloudMessage(String service, String method,
                                       JSONObject payload_data, JSONObject app_data) {
        BdCloudComm cloudCommObj = new BdCloudComm();
        BdCloudCommResponse ri = cloudCommObj.request(service, method, payload_data, app_data);

        if (ri != null) {
            if (ri.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject response = ri.getJsonRpcResponse();
                    if (response != null && response.has("result")) {
                        JSONObject jsonResponse = ri.getResultResponse();
                        if (jsonResponse != null && jsonResponse.has("status")) {
                            Object status = jsonResponse.get("status");

                            // The String check is case-sensitive and strings are not parsed, so
                            // "OK" or "0" give -4401, and so does a numeric 0 that is not an
                            // Integer.
                            if ((status instanceof String && (status).equals("ok")) || (status instanceof Integer && 0 == (int) status )) {
                                BDUtils.logDebugError(TAG, " return sendCloudMessage HTTP_OK");
                                return HttpURLConnection.HTTP_OK;
                            } else {
                                BDUtils.logDebugError(TAG, " return sendCloudMessage STATUS_NOT_OK");
                                return STATUS_NOT_OK  ;
                            }
                        } else {
                            BDUtils.logDebugError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                            return -108;
                        }
                    } else {
                        BDUtils.logDebugError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                        return -108;
                    }

                } catch (JSONException e) {
                    BDUtils.logDebugError(TAG, " return sendCloudMessage E_UNKNOWN_COMMUNICATION_PROBLEM");
                    return -101;
                }
            } else {
                BDUtils.logDebugError(TAG, " return sendCloudMessage ri.ErrorType = " + ri.getHttpResponseCode());
                // Callers get positive HTTP codes here next to the negative local codes.
                return ri.getHttpResponseCode();
            }
        } else {
            return -101;
        }
    }

    public static void postDelayed(Context context, String delayedActionTag, String service, String method, String appPassword, JSONObject values) {

        // Fifteen minutes converted to seconds, i.e. 900.
        long delay = TimeUnit.MINUTES.toSeconds(15);

        try {
            JSONObject delayedActionObject = new JSONObject();
            delayedActionObject.put(JSON.METHOD, method);
            delayedActionObject.put(JSON.SERVICE, service);
            // The APP_ID key carries the appPassword argument.
            delayedActionObject.put(JSON.APP_ID, appPassword);
            delayedActionObject.put(JSON.PAYLOAD, values);

            BDTaskScheduler taskScheduler = BDTaskScheduler.getInstance(context);

            // A JSONException from any put above skips scheduling with no error to the caller.
            taskScheduler.scheduleOneOffTask(0, delayedActionTag, delayedActionObject.toString(), delay, true);

        } catch (JSONException e) {
            // Do nothing
        }
    }

    public static void clearDelayedAction(Context context, String delayedActionTag) {

        BDTaskScheduler taskScheduler = BDTaskScheduler.getInstance(context);

        taskScheduler.cancelOneOffTask(delayedActionTag);
    }
}
