package com.bd.android.shared.asyncs;

public interface IFutureListener<V> {
	/**
	 * Exit codes passed to onResult; result is null for ERROR and CANCELED.
	 */
	class RESULT_CODE {
		public static final int OK = 0;
		public static final int ERROR = 1;
		public static final int CANCELED = 2;
	}

	/**
	 * Receive the result of a submitted worker on the thread given upon listener
	 * registration, or on the current thread if none was set.
	 * 
	 * @param result
	 *            the result of the worker's execution or null on error or
	 *            cancellation
	 * @param exitCode
	 *            the reason an observable is sending this update
	 */
	void onResult(final V result, int exitCode);
}
