// Stand-in for Google Play services' Status, not the real library: 0 is success.
package com.google.android.gms.common.api;

public final class Status implements Result {

	public static final Status RESULT_SUCCESS = new Status(0, null);

	private final int code;
	private final String message;

	public Status(int statusCode, String statusMessage) {
		code = statusCode;
		message = statusMessage;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public String getStatusMessage() {
		return message;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{" + code + (message == null ? "" : ", " + message) + "}";
	}
}
