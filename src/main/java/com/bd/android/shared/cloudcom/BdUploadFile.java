package com.bd.android.shared.cloudcom;

import android.util.Log;

import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Wrapper class that executes a HTTP request with file attachment on the Nimbus SaaS Backend, using retrofit. The synchronous
 * upload BLOCKS while waiting for a response, so it should NOT be called from the main thread.
 */
class BdUploadFile {
    private final static String TAG = BdUploadFile.class.getSimpleName();

    private static int reqIndex = 0;

    private IFileUploadService mService = null;
    private static BdUploadFile mInstance = null;

    /**
     * Use getInstance to create an object of this class.
     */
    private BdUploadFile() {

        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        okHttpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // add headers here
                BdCloudCommSettings settings = BdCloudCommSettings.getInstance();
                Request.Builder newRequestBuilder = request.newBuilder();
                // OkHttp rejects a null header value, so a client ID that was never set makes the
                // request fail inside the interceptor.
                newRequestBuilder.addHeader("X-Nimbus-ClientId", settings.getNimbusClientID());
                newRequestBuilder.addHeader("X-Nimbus-UUID", settings.getNimbusUUID());

                String userAgentHeader = CloudCommUtils.buildUserAgentHeader(settings.getContext());
                if (userAgentHeader != null) {
                    newRequestBuilder.addHeader("User-Agent", userAgentHeader);
                }

                // The benchmark header is added only if the caller has not already set one.
                if (BDUtils.isVerboseLoggingEnabled() && request.header("x-benchmark") == null) {
                    newRequestBuilder.addHeader("x-benchmark", "true");
                }

                // always keep current request method and body from the original
                newRequestBuilder.method(request.method(), request.body());

                request = newRequestBuilder.build();
                return chain.proceed(request);
            }
        });

        if (BDUtils.isVerboseLoggingEnabled()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            okHttpClient.addInterceptor(logging);
        }

        // each call provides its full URL, the base URL is only a placeholder
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(CloudCommUtils.buildRetrofitBaseURL("http://www.this.is.fake.base.url/"))
                .client(okHttpClient.build())
                .build();

        // The logging interceptor is added above, before the client is built, so it reaches this
        // service.
        mService = retrofit.create(IFileUploadService.class);
    }

    /**
     * Returns the singleton instance of this class.
     *
     * @return the instance of the BdUploadFile object
     */
    public static BdUploadFile getInstance() {
        if (mInstance == null) {
            mInstance = new BdUploadFile();
        }
        return mInstance;
    }

    /**
     * Sends a request containing a file
     *
     * @param serviceName    the full URL of the service to make the request to.
     * @param uploadFile     file sent as the request body
     * @param requestHeaders the content type of the file.
     * @param useRetries     whether failed requests should be retried
     * @return returnObject containing http error code and string response
     */
    BdCloudCommResponse uploadFile(String serviceName, File uploadFile, String requestHeaders, boolean useRetries) {
        return executeRequest(getBuiltCall(serviceName, uploadFile, requestHeaders), useRetries);
    }

    void uploadFileAsync(List<String> serviceNames, File uploadFile, String requestHeaders, BdCloudComm.ResponseCallback callback, boolean useRetries) {
        if (callback != null) {
            // serviceNames must not be empty. Without a callback nothing is sent at all.
            executeRequestAsync(getBuiltCall(serviceNames.get(0), uploadFile, requestHeaders), serviceNames, 0, uploadFile, requestHeaders, callback, useRetries);
        }
    }

    void uploadFileAsync(String serviceName, File uploadFile, String requestHeaders, BdCloudComm.ResponseCallback callback, boolean useRetries) {
        List<String> mServers = new ArrayList<>();
        mServers.add(serviceName);
        uploadFileAsync(mServers, uploadFile, requestHeaders, callback, useRetries);
    }

    private Call<ResponseBody> getBuiltCall(String serviceName, File uploadFile, String requestHeaders) {
        if (requestHeaders == null) {
            requestHeaders = "application/octet-stream";
        }
        // A header string that is not a valid media type parses to null, and the body is then sent
        // without a content type.
        RequestBody body = RequestBody.create(MediaType.parse(requestHeaders), uploadFile);

        return mService.uploadFile(serviceName, body);
    }

    private void executeRequestAsync(Call<ResponseBody> call, List<String> urls, int index, File file, String contentType,
            BdCloudComm.ResponseCallback callback, boolean useRetries) {
        call.enqueue(new RetrofitCallback(urls, index, file, contentType, callback, useRetries));
    }

    private class RetrofitCallback implements Callback<ResponseBody> {
        private BdCloudComm.ResponseCallback mBMSCallback;
        private boolean mUseRetries;
        int retry_ct = 0;
        private int mIndex;
        private List<String> mUrls;
        private File mFile;
        private String mContentType;

        RetrofitCallback(List<String> mUrls, int index, File file, String contentType, BdCloudComm.ResponseCallback callback, boolean useRetries) {
            this.mBMSCallback = callback;
            this.mUseRetries = useRetries;
            this.mIndex = index;
            this.mUrls = mUrls;
            this.mFile = file;
            this.mContentType = contentType;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> returnCode) {

            if (returnCode.isSuccessful()) {
                mBMSCallback.onResponseCallback(handleNimbusResponse(returnCode));
            } else {
                // A single URL is retried with clones of the call; a list is walked once, one try
                // per server, with no retries.
                if (mUrls.size() == 1) {
                    int numOfRetries = mUseRetries ? BdCloudCommWrapper.MAX_RETRIES : BdCloudCommWrapper.DEFAULT_MAX_RETRIES;
                    if (retry_ct < numOfRetries) {
                        // The same callback is reused, so retry_ct keeps counting across the
                        // retries of this call.
                        call.clone().enqueue(this);
                    } else {
                        mBMSCallback.onResponseCallback(handleNimbusResponse(returnCode));
                    }
                    retry_ct++;
                } else {
                    // Moves to the next server by building a fresh call with a new callback whose
                    // counter starts at 0.
                    int i = mIndex + 1;
                    if (i < mUrls.size()) {
                        BDUtils.logDebugError("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + mUrls.get(i));
                        getBuiltCall(mUrls.get(i), mFile, mContentType).enqueue(new RetrofitCallback(mUrls, i, mFile, mContentType, mBMSCallback, this.mUseRetries));
                    } else {
                        mBMSCallback.onResponseCallback(handleNimbusResponse(returnCode));
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            if (mUrls.size() == 1) {
                int numOfRetries = mUseRetries ? BdCloudCommWrapper.MAX_RETRIES : BdCloudCommWrapper.DEFAULT_MAX_RETRIES;
                if (retry_ct < numOfRetries) {
                    call.clone().enqueue(this);
                } else {
                    mBMSCallback.onResponseCallback(handleNetworkExceptions(t));
                }
                retry_ct++;
            } else {
                int i = mIndex + 1;
                if (i < mUrls.size()) {
                    BDUtils.logDebugError("DISPATCH", " RetrofitCallback, Dispatch server, trying - " + mUrls.get(i));
                    getBuiltCall(mUrls.get(i), mFile, mContentType).enqueue(new RetrofitCallback(mUrls, i, mFile, mContentType, mBMSCallback, this.mUseRetries));
                } else {
                    mBMSCallback.onResponseCallback(handleNetworkExceptions(t));
                }
            }
        }
    }

    /**
     * Executes the upload call synchronously, retrying it if requested.
     *
     * @param uploadFile the call to execute
     * @param useRetries whether failed requests should be retried
     * @return the response of the last attempt.
     */
    private BdCloudCommResponse executeRequest(Call<ResponseBody> uploadFile, boolean useRetries) {
        int currentIndex = reqIndex++;      // log purposes only

        // Gives the total number of attempts: 3 with retries, but 0 still runs once because the
        // loop is do-while.
        final int numOfRetries = useRetries ? BdCloudCommWrapper.MAX_RETRIES : BdCloudCommWrapper.DEFAULT_MAX_RETRIES;
        BdCloudCommResponse retval;
        int numAttempt = 0;

        do {
            // note: because of the next method EXECUTING the call, we cannot reuse it if it fails
            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "attempt #" + (++numAttempt) + " for query(" + currentIndex + ")");

            try {
                // A Retrofit call can be executed only once, so a retry needs the clone made
                // below.
                retrofit2.Response<ResponseBody> retroRetval = uploadFile.execute();
                retval = handleNimbusResponse(retroRetval);
                if (retroRetval.isSuccessful()) {
                    return retval;
                }
            } catch (Exception e) {
                retval = handleNetworkExceptions(e);
            }

            // let's clone the call by calling 'clone' method
            if (retval.getErrorResponse() != null) {
                uploadFile = uploadFile.clone();
            }
        }
        while (numOfRetries > numAttempt);

        return retval;
    }

    /**
     * Processes a Retrofit response and creates an CloudCommResponse object.
     *
     * @param response the Retrofit's response object
     * @return an instance of {@link BdCloudCommResponse}.
     */
    private BdCloudCommResponse handleNimbusResponse(retrofit2.Response<ResponseBody> response) {
        BdCloudCommResponse retval;
        try {
            if (response.isSuccessful()) {
                // A successful response with an empty body has a null body(), which is read as an
                // empty string.
                String results = response.body() != null ? response.body().string() : "";
                retval = new BdCloudCommResponse(response.code(), results);

            } else {
                String results = response.errorBody().string();
                retval = new BdCloudCommResponse(response.code(), results);
            }
        } catch (IOException e) {
            // -107 marks a body that could not be read, separate from the network codes below.
            retval = new BdCloudCommResponse(-107, getErrorBodyString(e));
        }
        return retval;
    }

    /**
     * Parses the exceptions that might arise and creates a BdCloudCommResponse, given the state.
     *
     * @param t the exception that might have been raised during the request
     */
    private BdCloudCommResponse handleNetworkExceptions(Throwable t) {
        BdCloudCommResponse response;
        // Subclasses must come before IOException in this chain, or they would get the generic
        // -101 code.
        if (t instanceof UnknownHostException) {
            // connectivity issue
            response = new BdCloudCommResponse(-102, getErrorBodyString(t));
        } else if (t instanceof SocketTimeoutException) {
            // connectivity issue
            response = new BdCloudCommResponse(-103, getErrorBodyString(t));
        } else if (t instanceof ConnectTimeoutException) {
            // connectivity issue
            response = new BdCloudCommResponse(-104, getErrorBodyString(t));
        } else if (t instanceof SSLHandshakeException) {
            // connectivity issue
            response = new BdCloudCommResponse(-105, getErrorBodyString(t));
        } else if (t instanceof IOException) {
            response = new BdCloudCommResponse(-101, getErrorBodyString(t));
        } else if (t instanceof InvalidParameterException) {
            // wrong reply from server
            response = new BdCloudCommResponse(-106, getErrorBodyString(t));
        } else if (t instanceof RuntimeException) {
            // Any other runtime exception is treated like a bad server reply (-106).
            response = new BdCloudCommResponse(-106, getErrorBodyString(t));
        } else {
            response = new BdCloudCommResponse(-101, getErrorBodyString(t));
        }
        return response;
    }

    /**
     * If we have not able to get the error body (String) we create a JSONObject with this exception message
     *
     * @return a JSONObject
     */
    private String getErrorBodyString(Throwable e) {
        String msg;
        // Produces {"error":{"message":...}}, so getErrorResponse and getErrorMessageFromJsonRPC
        // can read it.
        JSONObject object = new JSONObject(), json = new JSONObject();

        if (e == null)
            msg = "UNKNOWN ERROR";
        else
            msg = e.toString();
        try {
            json.put("message", msg);
            object.put("error", json);
        } catch (JSONException json_ex) {
        }
        return object.toString();
    }


}
