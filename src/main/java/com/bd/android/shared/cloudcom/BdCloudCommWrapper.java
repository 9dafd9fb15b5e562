package com.bd.android.shared.cloudcom;

import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class that executes a HTTP request on the Nimbus SaaS Backend. This class sends the requests synchronously. This means that the callers
 * should NOT call any method of this class from the main thread, as it WILL BLOCK while waiting for a response.
 */
class BdCloudCommWrapper {
    private final static String TAG = BdCloudCommWrapper.class.getSimpleName();

    /**
     * Shared and not synchronized; used only to tag log lines, so collisions are harmless.
     */
    private static int reqIndex = 0;

    private static final int BUFF_SIZE = 4096;
    private static final int MAX_ERR_BUFF_READ = 1024;
    /**
     * With retries enabled, each server is tried up to MAX_RETRIES + 1 = 4 times; otherwise once.
     */
    static final int MAX_RETRIES = 3;
    static final int DEFAULT_MAX_RETRIES = 0;

    private String mClientID;
    private String mNimbusUUID;
    private boolean mUseRetries = false;
    private volatile CopyOnWriteArrayList<String> mServers;

    private int lTimeout = 30000;

    /**
     * Creates a new instance of this class.
     */
    BdCloudCommWrapper() {
        mClientID = BdCloudCommSettings.getInstance().getNimbusClientID();
        mNimbusUUID = BdCloudCommSettings.getInstance().getNimbusUUID();
    }

    /**
     * Sets a server list to be used for dispatch
     *
     * @param mServers used for dispatching the corresponding request
     */
    void setServers(List<String> mServers) {
        // The list is replaced rather than cleared and refilled, so a request running meanwhile
        // sees either the old or the new list, never an empty one.
        this.mServers = new CopyOnWriteArrayList<>(mServers);
    }

    void setUseRetries(boolean useRetries) {
        this.mUseRetries = useRetries;
    }

    /**
     * Sends a request to the Nimbus SaaS Backend on the specified service.
     *
     * @param serviceName    the service to make the request to. It is combined with each of the dispatch servers.
     * @param jsonPayload    the payload to be sent. It should be a valid JSONRPC object.
     * @param requestHeaders the content type of the request.
     * @return a response representing the BdCloudCommResponse object. This operation is synchronous, so the call will wait for the response from the
     * server.
     */
    BdCloudCommResponse request(String serviceName, String jsonPayload, String requestHeaders) {
        int reqIdFinal = reqIndex++;
        BdCloudCommResponse lastResponse = null;
            BDUtils.logDebugError("DISPATCH", "Request in BdCloudCommWrapper...");
            if (BDUtils.isVerboseLoggingEnabled())
                BDUtils.logDebugError("DISPATCH", " Dispatched request, mServers = " + mServers);
            // Servers are tried in order and the first HTTP 200 stops the loop; otherwise the last
            // server's response is returned.
            for (String target : mServers) {
                BDUtils.logDebugError("DISPATCH", " Making request on " + target + " ...");
                lastResponse = ask(reqIdFinal, target, serviceName, jsonPayload, requestHeaders);
                if (lastResponse.getHttpResponseCode() == 200) {
                    break;
                }
            }

        // Null only when the server list is empty, since ask always returns a response; if
        // setServers was never called, the loop throws first.
        if (lastResponse == null) {
            BdCloudComm.report(new NullPointerException("Service : " + serviceName + ", request response is null"));
        }
        return lastResponse;
    }

    /**
     * Sends a request to the Nimbus SaaS Backend on the specified service.
     *
     * @param serviceName the service to make the request to. It is combined with each of the dispatch servers.
     * @param jsonPayload the payload to be sent. It should be a valid JSONRPC object.
     * @return a response representing the BdCloudCommResponse object. This operation is synchronous, so the call will wait for the response from the
     * server.
     */
    BdCloudCommResponse request(String serviceName, String jsonPayload) {
        return request(serviceName, jsonPayload, "application/json");
    }


    /**
     * Sets the timeout to be used by the next request this object will make.
     *
     * @param timeout the timeout (in milliseconds).
     */
    void setCommTimeout(long timeout) {
        // Narrowed to int for HttpURLConnection; values above Integer.MAX_VALUE wrap around.
        lTimeout = (int) timeout;
    }

    private BdCloudCommResponse ask(int reqIdFinal, String target, String serviceName, String jsonPayload, String requestHeaders) {

        String serviceURL = CloudCommUtils.createServiceURL(target, serviceName);

        BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "making POST request ("
                        + reqIdFinal + ") to: " + serviceURL + " \n with payload: " + jsonPayload);

        String errorString = "";
        int httpStatusCode = -1;
        int retries = MAX_RETRIES;
        if (!mUseRetries)
            retries = DEFAULT_MAX_RETRIES;

        // The counter runs from retries down to -1, so the body runs retries + 1 times, e.g. 0
        // gives one attempt and 3 gives four.
        while (retries >= 0) {
            retries--;
            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "attempt #" + ((mUseRetries ? MAX_RETRIES : DEFAULT_MAX_RETRIES) - retries) + " for query(" + reqIdFinal + ")");
            HttpsURLConnection conn = getConnection(serviceURL);

            if (conn == null) {
                errorString = "UNKNOWN error while getting HTTP url connection";
                // continue consumes an attempt and keeps the previous status code, so the final
                // response can carry -1 or a stale code.
                continue;
            }

            conn.setDoOutput(true);

            conn.setDoInput(true);

            if (mClientID != null) {
                conn.setRequestProperty("X-Nimbus-ClientId", mClientID);
            }

            if (mNimbusUUID != null) {
                conn.setRequestProperty("X-Nimbus-UUID", mNimbusUUID);
            }

            conn.setRequestProperty("Content-type", requestHeaders);

            // update the user agent value (if any)
            String value = CloudCommUtils.buildUserAgentHeader(BdCloudCommSettings.getInstance().getContext());
            if (value != null) {
                conn.setRequestProperty("User-Agent", value);
            }

            conn.setConnectTimeout(lTimeout);
            conn.setReadTimeout(lTimeout);

            if (BDUtils.isVerboseLoggingEnabled()) {
                Log.d(TAG, "===========Request Headers============");
                Map<String, List<String>> map = conn.getRequestProperties();
                for (String key : map.keySet()) {
                    List<String> values = map.get(key);
                    Log.d(TAG, key + " : " + TextUtils.join(",", values));
                }
                Log.d(TAG, "======================================");
            }

            // send the data
            try {
                OutputStream os = conn.getOutputStream();
                os.write(jsonPayload.getBytes());
                os.close();

                // Preset so that if the next step fails without setting a message, this text is
                // reported.
                errorString = "IO exception when getting HTTP response code";
            } catch (SSLHandshakeException ssl) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, ssl.toString());

                errorString = "ssl handshake exception";

                // next target
                conn.disconnect();
                continue;
            } catch (UnknownHostException e) {
                // Only this path sets a negative status code of its own; the other failures leave
                // httpStatusCode at its prior value.
                httpStatusCode = -102;
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorString = "unable to resolve host";
                conn.disconnect();
                continue;
            } catch (IOException ioe) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, ioe.toString());

                // something went wrong while writing the request, save error message and continue
                errorString = "IO exception when writing to server";
                conn.disconnect();
                continue;
            }

            try {
                httpStatusCode = conn.getResponseCode();
            } catch (IOException ioe) {
                // errorString keeps the message preset above after the payload was written.
                conn.disconnect();
                continue;
            }

            byte[] buffer = new byte[BUFF_SIZE];

            // check the http status code for the operation
            // if response is ok, continue reading
            // read the response and forward it
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                errorString = "IO exception when getting URL input stream";
                BufferedInputStream inStream;
                try {
                    inStream = new BufferedInputStream(conn.getInputStream());
                } catch (IOException e) {
                    // something went wrong while reading the answer, save error message and continue
                    conn.disconnect();
                    continue;
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    int bytesRead;
                    while ((bytesRead = inStream.read(buffer, 0, BUFF_SIZE)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }

                    inStream.close();
                    bos.close();
                    conn.disconnect();
                    // Disconnect happens before decoding; the bytes are already buffered in bos.
                    String serverAnswer = new String(bos.toByteArray(), "UTF-8");

                    BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "server answer for ("
                                    + reqIdFinal + "): " + serverAnswer);

                    // This is the only successful return; any non-200 status goes on to read the
                    // error stream and then retries.
                    return new BdCloudCommResponse(httpStatusCode, serverAnswer);
                } catch (IOException ioe) {
                    // something went wrong while reading the answer, save error message and continue
                    errorString = "IO exception while reading server response";
                    conn.disconnect();
                    continue;
                }
            }

            errorString = "error while reading http status line";

            // the http response code was not OK, to better assist at the final error return, in case of problems read as much as possible from the
            // server's error response
            try {
                // getErrorStream may return null, which would make the read throw; the empty catch
                // then keeps the preset message.
                BufferedInputStream inStream = new BufferedInputStream(conn.getErrorStream());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int bytesRead;
                int totalBytesRead = 0;

                // The limit is checked before each read, so up to 1023 + 4096 bytes can be kept,
                // not strictly 1024.
                while ((bytesRead = inStream.read(buffer, 0, BUFF_SIZE)) != -1 && totalBytesRead < MAX_ERR_BUFF_READ) {
                    totalBytesRead += bytesRead;
                    bos.write(buffer, 0, bytesRead);
                }

                inStream.close();
                bos.close();

                errorString = new String(bos.toByteArray(), "UTF-8").trim();
            } catch (IOException ioe) {
            }
        }

        JSONObject errObj = new JSONObject();

        // let's create a JSONObject so that this error complies with the JSON RPC errors
        try {
            // The error is wrapped in an "error" field so BdCloudCommResponse sees a JSON-RPC
            // style error, with the text as a plain string.
            errObj.put("error", errorString);
        } catch (JSONException e) {
        }

        return new BdCloudCommResponse(httpStatusCode, errObj.toString());
    }

    /**
     * Creates and initializes the connection object for the requested service URL.
     *
     * @param serviceURL the URL to build inside the HTTP connection. It is the full URL on which the service will be found.
     * @return the HttpURLConnection object, which is later on used to make the request and receive the response.
     */
    private HttpsURLConnection getConnection(String serviceURL) {
        try {
            URL url = new URL(serviceURL);
            // A plain http URL gives a connection that is not HTTPS, so this cast throws
            // ClassCastException and that exception is not caught here.
            return (HttpsURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
