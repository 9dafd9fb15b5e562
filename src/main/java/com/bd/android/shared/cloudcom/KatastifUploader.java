/*
 * Uploads a file in two steps. First it sends the file's MD5, size, the caller's service name and
 * the file name to the "add" call of "katastif/manager", together with the caller's metadata. If
 * that answers 200 with a non-empty "uri" in its result, the file itself is then sent to that URI.
 * In every other case the first response is returned as it is. A JSONException while building the
 * body becomes an E_INTERNAL_PROGRAMMING_ERROR response with an "{}" body.
 */
package com.bd.android.shared.cloudcom;

import com.bd.android.shared.BDHashing;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KatastifUploader {

    private static final String TAG = KatastifUploader.class.getSimpleName();

    private static final String SERVICE = "katastif/manager";

    public static BdCloudCommResponse upload(String service, File file, JSONObject metadata) {
        BdCloudComm cloudComm = new BdCloudComm();

        try {
            BdCloudCommResponse uploadParamsResponse = cloudComm.request(SERVICE, "add",
                    generateParamsRequestBody(service, file), metadata);
            // A null first response is passed through to the caller as null.
            if (uploadParamsResponse == null) {
                return null;
            }

            if (uploadParamsResponse.getHttpResponseCode() == HttpError.HTTP_OK) {
                JSONObject object = uploadParamsResponse.getResultResponse();
                if (object != null) {
                    // optString yields "" for a missing key, so the length check below covers the
                    // case where the key is absent.
                    String nonDefaultUrl = object.optString("uri");
                    if (nonDefaultUrl != null && nonDefaultUrl.length() > 0) {
                        return cloudComm.requestToNonDefaultUrl(nonDefaultUrl, file);
                    }
                }
            }

            return uploadParamsResponse;

        } catch (JSONException e) {
            return new BdCloudCommResponse(HttpError.E_INTERNAL_PROGRAMMING_ERROR, "{}");
        }
    }

    /**
     * Builds the parameters request body. The nested "metadata" object always declares the content
     * as an octet stream.
     */
    private static JSONObject generateParamsRequestBody(String service, File file) throws JSONException {
        JSONObject object = new JSONObject();
        String md5 = BDHashing.file_md5(file.getAbsolutePath());

        object.put("md5", md5);
        object.put("file_size", file.length());
        object.put("service", service);

        JSONObject metadata = new JSONObject();
        metadata.put("content_type", "application/octet-stream");
        metadata.put("file_name", file.getName());
        object.put("metadata", metadata);

        return object;
    }
}
