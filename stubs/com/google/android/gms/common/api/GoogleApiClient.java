// Stand-in for Google Play services' GoogleApiClient, not the real library. There is no Play
// services process here: connect() connects at once and tells the registered callbacks.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final List<Api<?>> apis = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		// connect() never fails here, so the listener is never told.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Api<?> api) {
			apis.add(api);
			return this;
		}

		// Nothing asks for consent here, so the scope is granted as asked.
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks, apis);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final List<Api<?>> apis;
	private boolean connected;

	GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks, List<Api<?>> apis) {
		this.context = context;
		this.callbacks = callbacks;
		this.apis = apis;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		if (connected)
			return;
		connected = true;
		for (ConnectionCallbacks c : new ArrayList<>(callbacks))
			c.onConnected(null);
	}

	public com.google.android.gms.common.ConnectionResult blockingConnect() {
		connect();
		return new com.google.android.gms.common.ConnectionResult(com.google.android.gms.common.ConnectionResult.SUCCESS);
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
