package com.bd.android.shared.asyncs;

import android.os.Looper;

import java.util.concurrent.RunnableFuture;

/**
 * A listener set after the task finished is still notified once.
 */
public interface INotifyingFuture<V> extends RunnableFuture<V> {

	/**
	 * Schedule a listener to receive the result of the runnable wrapped by this
	 * future running on this thread
	 * 
	 * @param o the listener that will be notified
	 */
	void setListener(final IFutureListener<V> o);

	/**
	 * Schedule a listener to receive the result of the runnable wrapped by this
	 * future running on the thread that the Looper is attached to
	 * 
	 * @param o the listener that will be notified
	 * @param delegateLooper the Looper whose thread delivers the result to the listener
	 */
	void setListener(final IFutureListener<V> o, Looper delegateLooper);
}
