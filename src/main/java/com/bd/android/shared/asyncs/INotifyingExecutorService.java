/*
 * Narrows the ExecutorService submit methods to return futures that can notify a listener.
 */
package com.bd.android.shared.asyncs;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public interface INotifyingExecutorService extends ExecutorService {
	<T> INotifyingFuture<T> submit(Callable<T> c);
	INotifyingFuture<Void> submit(Runnable r);
	<T> INotifyingFuture<T> submit(Runnable r, T result);
}
