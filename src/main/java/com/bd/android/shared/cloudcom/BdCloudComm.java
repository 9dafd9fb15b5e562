/*
 * Sends JSON-RPC requests and file uploads to an ordered list of dispatch servers. JSON calls go
 * through BdCloudCommWrapper, and file uploads go through BdUploadFile. On construction the list
 * is read from settings, with the normalized default server as the fallback. Before a request,
 * refreshServers may fetch a new list from the bdnc/config service once the stored benchmark
 * interval has passed, and it persists that list. The refresh is skipped when retries are off or a
 * custom server was set. Async variants run the refresh and request on an AsyncTask and hand the
 * response to a ResponseCallback.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdCloudComm {
	private static final String HTTPS_PREFIX = "https://";

	public static final String HEADER_CLIENT_ID = "X-Nimbus-ClientId";
	public static final String HEADER_UUID = "X-Nimbus-UUID";
	/**
	 * Used by setTimeout whenever the requested value is outside the 3 to 60 second range.
	 */
	static final int DEFAULT_TIMEOUT_SECONDS = 30;

	/**
	 * Optional and static; reporterLog and report do nothing while it is null.
	 */
	private static ICrashReporter sReporter;

	/**
	 * Volatile so the new list assigned in refreshServers is seen by other threads. Copy-on-write
	 * so the upload loops can iterate while the list is changed.
	 */
	private volatile CopyOnWriteArrayList<String> mServerURLs = new CopyOnWriteArrayList<>();
	/**
	 * Becomes true only in setServerName, and from then on refreshServers never replaces the list.
	 */
	private boolean mUseCustomServer = false;
	private final BdCloudCommSettings mPrefs = BdCloudCommSettings.getInstance();

	private final BdCloudCommWrapper mBdCloudCommWrapper;
	/**
	 * Mirrors the wrapper's flag; false also disables refreshServers, and the value is passed to
	 * every file upload.
	 */
	private boolean mUseRetries;

	public static void initialize(Context ctx, String uuid) {
		// The reporter is left unchanged by this overload.
		BdCloudCommSettings.getInstance(ctx).setNimbusClientID(uuid);
	}

	public static void initialize(Context ctx, String uuid, ICrashReporter reporter) {
		BdCloudCommSettings.getInstance(ctx).setNimbusClientID(uuid);
		sReporter = reporter;
	}

	public static String getNimbusClientId() {
		return BdCloudCommSettings.getInstance().getNimbusClientID();
	}

	public static String getNimbusUUID() {
		return BdCloudCommSettings.getInstance().getNimbusUUID();
	}

	public static String buildUserAgentHeader() {
		return CloudCommUtils.buildUserAgentHeader(BdCloudCommSettings.getInstance().getContext());
	}

	// Constructors
	public BdCloudComm() {
		// readServers must run before setServers so the wrapper starts with the loaded list;
		// retries then default to on.
		readServers();
		mBdCloudCommWrapper = new BdCloudCommWrapper();
		mBdCloudCommWrapper.setServers(mServerURLs);
		setUseRetries(true);
	}

	private void readServers() {
		List<String> list = mPrefs.getDispatchList();
		mServerURLs = (list == null ? new CopyOnWriteArrayList<>() : new CopyOnWriteArrayList<>(list));
		if (mServerURLs.size() == 0)
			mServerURLs.add(validateServerName(BdCloudCommSettings.getInstance().getDefaultServer()));
	}

	// refresh the server list once the benchmark interval has passed since the last refresh
	protected synchronized void refreshServers() {
		if (!mUseRetries || mUseCustomServer)
			return;
		long lastRefreshTime = mPrefs.getLastRefreshTime();
		// The interval is in seconds, and abs keeps a clock that moved backwards from blocking
		// refreshes. Example: last refresh at 1,000,000 ms and now at 1,500,000 ms gives 500 s, so
		// an interval of 600 returns early.
		if ((Math.abs(DateTimeUtils.currentTimeMillis() - lastRefreshTime) / 1000) < mPrefs.getBenchmarkInterval())
			return;

		BDUtils.logDebugError("DISPATCH", "Servers set in BdCloudCommWrapper...");
		String data = new JSONObject().toString();
		// Asks the config service, through the current server list, with an empty JSON object as
		// the payload.
		BdCloudCommResponse response = mBdCloudCommWrapper.request("bdnc/config", data);
		if (response != null && response.getHttpResponseCode() == 200) {
			JSONObject json = response.getJsonRpcResponse();
			// On a non-200 or null response the refresh time is not updated, so the next request
			// tries again.
			if (json != null)
				try {
					// getInt and getJSONArray throw when the key is missing, jumping to the catch.
					// An interval saved before such a throw stays saved, but the refresh time does
					// not.
					int benchmarkInterval = json.getInt("benchmarkInterval");
					BDUtils.logDebugError("DISPATCH", " benchmarkInterval = " + benchmarkInterval);
					mPrefs.setBenchmarkInterval(benchmarkInterval);
	
					JSONArray servers = json.getJSONArray("servers");
					if (servers != null) {
						BDUtils.logDebugError("DISPATCH", "Loading backup server list... ");
						CopyOnWriteArrayList<String> newServerURLs = new CopyOnWriteArrayList<>();
	
						String defServer = validateServerName(BdCloudCommSettings.getInstance().getDefaultServer());
						// The default server always comes first; the configured servers follow in
						// random order.
						newServerURLs.add(defServer);
	
						List<String> serverList = new LinkedList<>();
						for (int i = 0; i < servers.length(); i++) {
							String newServer = servers.getString(i);
							newServer = validateServerName(newServer);
							if (!serverList.contains(newServer)) {
								serverList.add(newServer);
								BDUtils.logDebugError("DISPATCH", " server = " + newServer);
							}
						}
						Collections.shuffle(serverList);
						newServerURLs.addAll(serverList);
						// The new list replaces the field and is handed to the wrapper and
						// persisted to settings.
						mServerURLs = newServerURLs;
						
						mBdCloudCommWrapper.setServers(mServerURLs);
						mPrefs.setDispatchList(mServerURLs);
					}
	
					// Reached only when the whole config parsed without a JSONException.
					mPrefs.setLastRefreshTime(DateTimeUtils.currentTimeMillis());
				} catch (JSONException e) {
					BDUtils.logDebugError("DISPATCH", " jsonException = " + e);
				}
			}
	}

	// ---------------------------------------------------------------------------
	/**
	 * Function to make JSON-RPC Calls to the cloud
	 * 
	 * @param serviceName : Module name on the cloud
	 * @param data : Action Data for the JSON-RPC Call
	 * @return Response and HttpErrorCode from the Cloud
	 */
	public BdCloudCommResponse request(String serviceName, JSONObject data) {
		// Runs on the caller's thread and may itself make a network call before the request.
		refreshServers();

		return mBdCloudCommWrapper.request(serviceName, data.toString());
	}

	/**
	 * Function to make JSON-RPC batch calls to the cloud
	 * 
	 * @param serviceName : Module name on the cloud
	 * @param data : Action Data for the JSON-RPC Call
	 * @return Response and HttpErrorCode from the Cloud
	 */
	public BdCloudCommResponse request(String serviceName, JSONArray data, String notUsed) {
		refreshServers();

		// The extra string is passed through to the wrapper unchanged.
		return mBdCloudCommWrapper.request(serviceName, data.toString(), notUsed);
	}

	/**
	 * Function to make JSON-RPC Calls to the cloud asynchronously. The response is handed to the
	 * callback from the worker's onPostExecute.
	 * 
	 * @param serviceName : Module name on the cloud
	 * @param data : Action Data for the JSON-RPC Call
	 * @param cloudResponseCallback : receives the response
	 */
	public void requestAsync(String serviceName, String data, BdCloudComm.ResponseCallback cloudResponseCallback) {
		AsyncWorker asyncRequestWorker = new AsyncWorker(serviceName, data, cloudResponseCallback);
		// The refresh and request both run in the worker's doInBackground.
		asyncRequestWorker.execute(null, null);
	}

	/**
	 * Function to make JSON-RPC Calls to the cloud, building the payload from the method name, params and connect source
	 * 
	 * @param serviceName
	 * @param methodName
	 * @param paramsObject
	 * @param connectSource
	 * @return {@link BdCloudCommResponse}
	 */
	public BdCloudCommResponse request(String serviceName, String methodName, JSONObject paramsObject, JSONObject connectSource) {
		refreshServers();
		JSONObject payload = this.getRequestPayload(methodName, paramsObject, connectSource);
		return mBdCloudCommWrapper.request(serviceName, payload.toString());
	}

	/**
	 * Function to make JSON-RPC Calls Async to the cloud, building the payload from the method name, params and connect source
	 * 
	 * @param serviceName
	 * @param methodName
	 * @param paramsObject
	 * @param connectSource
	 * @param cloudResponseCallback
	 */
	public void requestAsync(String serviceName, String methodName, JSONObject paramsObject, JSONObject connectSource,
			BdCloudComm.ResponseCallback cloudResponseCallback) {
		JSONObject payload = this.getRequestPayload(methodName, paramsObject, connectSource);
		AsyncWorker asyncRequestWorker = new AsyncWorker(serviceName, payload.toString(), cloudResponseCallback);
		asyncRequestWorker.execute(null, null);
	}

	/**
	 * Use this method to do a batch request.
	 */
	public BdCloudCommResponse requestbatch(String serviceName, JSONObject connectSource, List<Pair<String, Object[]>> methodParamsList) {

		refreshServers();
		// Ids start at 1 and rise per entry; two pairs produce a JSON array with ids 1 and 2.
		int requestId = 1;
		JSONArray requests = new JSONArray();
		for (Pair<String, Object[]> paramsData : methodParamsList) {
			// Each pair's Object[] must alternate String keys and values, which getRequestdata
			// appends after connect_source.
			requests.put(this.getRequestdata(connectSource, paramsData.first, requestId++, paramsData.second));
		}
		return mBdCloudCommWrapper.request(serviceName, requests.toString());
	}

	// Setters
	public void setServerName(String serverName) {
		// The raw name is compared with the raw default, so an equal name leaves the list and
		// flags unchanged.
		if (BdCloudCommSettings.getInstance().getDefaultServer().equals(serverName))
			return; // ignore if it isn't a custom server
		mUseCustomServer = true;
		// The custom name replaces the whole list in place and is not passed through
		// validateServerName.
		mServerURLs.clear();
		mServerURLs.add(serverName);

		mBdCloudCommWrapper.setServers(mServerURLs);
	}

	/**
	 * @param timeout in seconds; values below 3 or above 60 use the default
	 */
	public void setTimeout(int timeout) {
		// Example: 2 becomes 30, giving 30000 ms; 45 stays and gives 45000 ms.
		if (timeout < 3 || timeout > 60) {
			timeout = DEFAULT_TIMEOUT_SECONDS;
		}
		mBdCloudCommWrapper.setCommTimeout(timeout * 1000);
	}

	public void setUseRetries(boolean useRetries) {
		this.mUseRetries = useRetries;

		mBdCloudCommWrapper.setUseRetries(useRetries);
	}

	// ---------------------------------------------------------------------------
	// PRIVATE METHODS
	private JSONObject getRequestdata(JSONObject connectSource, String method, int id, Object... data) {
		// Example: connectSource S with data "a", 1 gives params {"connect_source": S, "a": 1},
		// wrapped with jsonrpc, id and method. An odd item count yields empty params.
		List<Object> list = new ArrayList<Object>();
		list.add("connect_source");
		list.add(connectSource);
		list.addAll(Arrays.asList(data));
		JSONObject params = BdCloudComm.build(list.toArray());
		return BdCloudComm.build("jsonrpc", "2.0", "id", id, "method", method, "params", params);

	}

	private static JSONObject build(Object... args) {
		JSONObject result = new JSONObject();
		// An odd count means a key lacks its value, so an empty object is returned. Keys must be
		// Strings, or the cast throws.
		if (args.length % 2 != 0) {
			return new JSONObject();
		}

		// A JSONException ends the loop, and the pairs added so far are returned.
		try {
			for (int i = 0; i < args.length; i += 2) {
				result.put((String) args[i], args[i + 1]);
			}
		} catch (JSONException e) {
		}

		return result;
	}

	/**
	 * Builds {"id":1,"jsonrpc":"2.0","method":...,"params":{...}}. Params copies paramsObject's
	 * entries, then adds connect_source, which overrides a key of that name. Params is omitted
	 * when it ends up empty.
	 */
	private JSONObject getRequestPayload(String methodName, JSONObject paramsObject, JSONObject connectSource) {
		JSONObject mainObject = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			mainObject.put("id", 1);
			mainObject.put("jsonrpc", "2.0");
			mainObject.put("method", methodName);
		} catch (JSONException e) {
		}
		try {
			if (paramsObject != null && paramsObject.length() > 0) {
				Iterator<String> keys = paramsObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					params.put(key, paramsObject.get(key));
				}
			}
		} catch (JSONException e) {
		}
		try {
			if (connectSource != null && connectSource.length() > 0) {
				params.put("connect_source", connectSource);
			}
		} catch (JSONException e) {
		}
		if (params.length() > 0) {
			try {
				mainObject.put("params", params);
			} catch (JSONException e) {
			}
		}
		return mainObject;
	}

	public BdCloudCommResponse request(String serviceName, File file) {
		refreshServers();

		// Null is passed in place of the extra string.
		return requestUploadFile(serviceName, file, null);
	}

	public BdCloudCommResponse request(String serviceName, File file, String notUsed) {
		refreshServers();

		return requestUploadFile(serviceName, file, notUsed);
	}

	public void requestAsync(String serviceName, File file, BdCloudComm.ResponseCallback cloudResponseCallback) {
		refreshServersThenUpload(serviceName, file, null, cloudResponseCallback);
	}

	public void requestAsync(String serviceName, File file, String notUsed, BdCloudComm.ResponseCallback cloudResponseCallback) {
		refreshServersThenUpload(serviceName, file, notUsed, cloudResponseCallback);
	}

	/**
	 * Refreshes on a background thread, then starts the async upload from onPostExecute, so it
	 * uses the list as refreshed.
	 */
	private void refreshServersThenUpload(final String serviceName, final File file, final String notUsed,
			final BdCloudComm.ResponseCallback cloudResponseCallback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				refreshServers();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				requestUploadFileAsync(serviceName, file, notUsed, cloudResponseCallback);
			}
		}.execute();
	}

	public BdCloudCommResponse requestToNonDefaultUrl(String url, File file) {
		// Uses the URL as given, bypassing the server list and the refresh.
		return BdUploadFile.getInstance().uploadFile(url, file, null, mUseRetries);
	}

	public BdCloudCommResponse requestToNonDefaultUrl(String url, File file, String notUsed) {
		return BdUploadFile.getInstance().uploadFile(url, file, notUsed, mUseRetries);
	}

	public void requestToNonDefaultUrlAsync(String url, File file, BdCloudComm.ResponseCallback cloudResponseCallback) {
		BdUploadFile.getInstance().uploadFileAsync(url, file, null, cloudResponseCallback, mUseRetries);
	}

	public void requestToNonDefaultUrlAsync(String url, File file, String notUsed, BdCloudComm.ResponseCallback cloudResponseCallback) {
		BdUploadFile.getInstance().uploadFileAsync(url, file, notUsed, cloudResponseCallback, mUseRetries);
	}

	private BdCloudCommResponse requestUploadFile(String serviceName, File file, String notUsed) {

		BDUtils.logDebugError("DISPATCH", "BdCloudComm requestUploadFile() call...");
		BdCloudCommResponse cloudCommResponse = null;
		// Tries each server in order and stops at the first 200. Otherwise it returns the last
		// server's response, or null when the list is empty.
		for (String serverName : mServerURLs) {
			BDUtils.logDebugError("DISPATCH", " Dispatch server, trying - " + serverName);
			String serviceURLCreated = CloudCommUtils.createServiceURL(serverName, serviceName);
			cloudCommResponse = BdUploadFile.getInstance().uploadFile(serviceURLCreated, file, notUsed, mUseRetries);
			if (cloudCommResponse.getHttpResponseCode() == 200)
				break;
		}
		return cloudCommResponse;
	}
	
	private void requestUploadFileAsync(String serviceName, File file, String notUsed, BdCloudComm.ResponseCallback cloudResponseCallback) {
		// Builds a full service URL for every server and hands the whole list to BdUploadFile.
		ArrayList<String> serviceURLs = new ArrayList<>();
		for (String serverName : mServerURLs) {
			String serviceURLCreated = CloudCommUtils.createServiceURL(serverName, serviceName);
			serviceURLs.add(serviceURLCreated);
		}
		BdUploadFile.getInstance().uploadFileAsync(serviceURLs, file, notUsed, cloudResponseCallback, mUseRetries);
	}

	static void reporterLog(String msg) {
		if (sReporter != null) {
			sReporter.log(msg);
		}
	}

	static void report(Throwable t) {
		if (sReporter != null) {
			sReporter.report(t);
		}
	}

	static String validateServerName(String aUrl) {
		if (aUrl == null || aUrl.isEmpty())
			return HTTPS_PREFIX + "api.example";

		String url = aUrl;
		if (!url.startsWith("http")) {
			url = HTTPS_PREFIX + url;
		}

		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	public interface ResponseCallback {
		void onResponseCallback(BdCloudCommResponse cloudCommResponse);
	}

	/**
	 * An inner class, so it uses the enclosing instance's wrapper and server list. doInBackground
	 * runs off the main thread, and onPostExecute runs on it.
	 */
	private class AsyncWorker extends AsyncTask<Void, Void, BdCloudCommResponse> {
		private String service = null;
		private String payload = null;
		private BdCloudComm.ResponseCallback callbackWorker = null;

		public AsyncWorker(String service, String payload, BdCloudComm.ResponseCallback callbackWorker) {
			this.service = service;
			this.payload = payload;
			this.callbackWorker = callbackWorker;
		}

		@Override
		protected BdCloudCommResponse doInBackground(Void... params) {
			refreshServers();
			return BdCloudComm.this.mBdCloudCommWrapper.request(this.service, this.payload);
		}

		@Override
		protected void onPostExecute(BdCloudCommResponse response) {
			// A null callback is allowed; the response is then dropped.
			if (this.callbackWorker != null)
				this.callbackWorker.onResponseCallback(response);
		}
	}

}
