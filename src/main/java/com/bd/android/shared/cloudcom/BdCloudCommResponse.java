package com.bd.android.shared.cloudcom;

import com.bd.android.shared.eventbus.Events;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal representation for a response coming from the server.
 */
public class BdCloudCommResponse {
    public static final int WRONG_CREDENTIALS_CODE = 32004;

    private String tag = "cloudcomm";
    private String mJsonResponse;
    private int mHttpResultCode;

    /**
     * Instantiate a BdCloudCommResponse.
     *
     * @param httpResultCode the result code for the HTTP request.
     * @param jsonString     the string response from the server.
     */
    public BdCloudCommResponse(int httpResultCode, String jsonString) {
        mHttpResultCode = httpResultCode;
        mJsonResponse = jsonString;

        // Parsing happens in the constructor, so every response with error code 32004 posts an
        // InvalidCredentials event as soon as it is built, whether or not any caller reads the
        // error.
        JSONObject errorObject = getErrorResponse();
        if (errorObject != null) {
            // optInt yields 0 when "code" is missing or not numeric, so such errors never match
            // the credentials code.
            int code = errorObject.optInt("code");

            // if the response is 'wrong credentials', notify that the credentials are invalid.
            if (code == WRONG_CREDENTIALS_CODE) {
                EventBus.getDefault().post(new Events.InvalidCredentials());
            }
        }
    }

    /**
     * Returns the HTTP response code provided on the initial HTTP request.
     *
     * @return the HTTP response code.
     */
    public int getHttpResponseCode() {
        return mHttpResultCode;
    }

    /**
     * Returns an {@link JSONArray} object from the HTTP response body.
     *
     * @return a JSONArray the request body as a JSONArray object. Returns null if the response does not contain a JSONArray.
     */
    public JSONArray getJSONArrayResponse() {
        // Any body that is not a JSON array, such as a JSON-RPC object, gives null rather than an
        // exception.
        JSONArray retval = null;

        if (mJsonResponse == null) {
            return null;
        }

        try {
            retval = new JSONArray(mJsonResponse);
        } catch (JSONException e) {

        }

        return retval;
    }

    /**
     * Returns an {@link JSONObject} object from the HTTP response body.
     *
     * @return a JSONObject representing the entire HTTP response object. Returns null if the response is not a JSONObject.
     */
    public JSONObject getJsonRpcResponse() {
        // Returns null both for a null body and for a body that does not parse as a JSON object.
        JSONObject retval = null;

        if (mJsonResponse == null) {
            return null;
        }

        try {
            retval = new JSONObject(mJsonResponse);
        } catch (JSONException e) {

        }

        return retval;
    }


    /**
     * Returns a list of JSON object from the "result" section of the HTTP response.
     *
     * @return a JSONArray representing the result array of the JSON RPC HTTP response object.
     */
    public JSONArray getResultListResponse() {

        if (mJsonResponse == null) {
            return null;
        }

        try {
            JSONObject response = new JSONObject(mJsonResponse);
            // Null when "result" is absent or is not an array, for example when it is an object.
            return response.optJSONArray("result");
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * Returns the "result" section from the HTTP response.
     *
     * @return a JSONObject part of the HTTP response object.
     */
    public JSONObject getResultResponse() {
        if (mJsonResponse == null) {
            return null;
        }

        try {
            JSONObject response = new JSONObject(mJsonResponse);
            // Null when "result" is absent or is not an object; getResultListResponse covers array
            // results.
            return response.optJSONObject("result");
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * Returns the 'error' from the HTTP response body.
     *
     * @return a JSONObject error from the original JsonRPC response object.
     */
    public JSONObject getErrorResponse() {

        if (mJsonResponse == null) {
            return null;
        }

        JSONObject parsedObject = null;

        try {
            // If this parse throws, parsedObject stays null and the string fallback below is
            // skipped.
            parsedObject = new JSONObject(mJsonResponse);
            if (parsedObject.has("error")) {
                // Throws JSONException when "error" exists but is not an object; the catch then
                // tries to parse it as an embedded JSON string.
                return parsedObject.getJSONObject("error");
            }
        } catch (JSONException e) {
            // the error may be given as a JSON string
            if (parsedObject != null) {
                try {
                    // The wrapper builds error bodies as {"error": "<text>"}; this gives an object
                    // only if that text is itself JSON, otherwise null.
                    return new JSONObject(parsedObject.getString("error"));
                } catch (JSONException exception) {
                }
            }
        }

        return null;
    }

    /**
     * Prefers data.code over the top-level code; -101 stands for "no usable code", including an
     * explicit code of 0.
     */
    public int getErrorCodeFromJsonRPC() {
        JSONObject errorObject = getErrorResponse();
        if (errorObject == null) {
            return -101;
        }
        int code = errorObject.optInt("code");
        JSONObject dataObject = errorObject.optJSONObject("data");
        if (dataObject == null) {
            // A top-level code of 0 is reported as -101, the same as a missing error.
            return code == 0 ? -101 : code;
        }
        int dataCode = dataObject.optInt("code");
        return dataCode == 0 ? -101 : dataCode;
    }

    /**
     * Same precedence as the code getter: data.message wins, and each kind of absence gets its own
     * marker string.
     */
    public String getErrorMessageFromJsonRPC() {
        JSONObject errorObject = getErrorResponse();
        if (errorObject == null) {
            return "error_response_null";
        }
        String message = errorObject.optString("message");
        JSONObject dataObject = errorObject.optJSONObject("data");
        if (dataObject == null) {
            return message.isEmpty() ? "data+msg_response_null" : message;
        }
        String dataMsg = dataObject.optString("message");
        return dataMsg.isEmpty() ? "msg_response_null" : dataMsg;
    }

    /**
     * Returns the raw string response from the server.
     *
     * @return the raw String response.
     */
    public String getPlainTextResponse() {
        return mJsonResponse;
    }


}
