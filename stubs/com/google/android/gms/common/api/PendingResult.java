// Stand-in for Google Play services' PendingResult, not the real library: the stand-in's results
// are computed when asked for, so await() returns at once.
package com.google.android.gms.common.api;

import java.util.concurrent.Callable;

public final class PendingResult<R extends Result> {

	private final Callable<R> producer;

	public PendingResult(Callable<R> producer) {
		this.producer = producer;
	}

	public R await() {
		try {
			return producer.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(await());
	}
}
