/*
 * Extends FutureTask so that one listener learns the task's outcome exactly once, whether it is
 * attached before or after the task completes. FutureTask calls done() on completion, and
 * setListener checks isDone(), so both paths lead to notifyListenerOnce. There an atomic flag lets
 * only the first caller through. The result is delivered directly on the calling thread, or posted
 * to a Handler on a given Looper.
 */
package com.bd.android.shared.asyncs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of the {@link INotifyingFuture} interface backed by the
 * standard {@link FutureTask} class.
 * 
 */

public class NotifyingFuture<V> extends FutureTask<V> implements INotifyingFuture<V> {

	public NotifyingFuture(Runnable runnable, V result) {
		super(runnable, result);
	}

	public NotifyingFuture(Callable<V> callable) {
		super(callable);
	}

	private static class TaskCompletionRunner<V> implements Runnable {
		private final RunnableFuture<V> future;
		private final IFutureListener<V> listener;

		public TaskCompletionRunner(RunnableFuture<V> result, IFutureListener<V> listener) {
			this.future = result;
			this.listener = listener;
		}

		@Override
		public void run() {
			callObservers(listener, future);
		}
	}
	
	/**
	 * Volatile so that a listener or looper set on one thread is seen by the thread that completes
	 * the task.
	 */
	private volatile IFutureListener<V> listener = null;
	private volatile Looper delegateLooper = null;
	private final AtomicBoolean executed = new AtomicBoolean();
	
	@Override
	protected void done() {
		// With no listener yet, the notification is left for setListener to perform once one is
		// attached.
		if(listener == null) return;
		notifyListenerOnce();
	}

	protected void notifyListenerOnce() {
		// getAndSet settles the race where done() and setListener both see a finished task with a
		// listener present.
		if (!executed.getAndSet(true)) {
			notifyListener();
		}
	}

	protected void notifyListener(){
		if (delegateLooper != null) {
			final Handler mainHandler = new Handler(delegateLooper);
			mainHandler.post(new TaskCompletionRunner<>(delegateFuture(), listener));
		} else {
			callObservers(listener, this);
		}
	}
	
	@Override
	public void setListener(final IFutureListener<V> o, Looper delegateLooper) {
		// The looper is assigned before setListener, so any notification is posted to the looper.
		this.delegateLooper = delegateLooper;
		
		setListener(o);
	}

	@Override
	public void setListener(final IFutureListener<V> o) {
		this.listener = o;
		runWhenDone();
	}

	protected void runWhenDone(){
		if (this.isDone()) {
			notifyListenerOnce();
		}
	}

	/**
	 * The task has finished here, so get() returns without blocking. Cancellation is checked first
	 * because get() throws on a cancelled task. A task that threw is reported as ERROR with a null
	 * result.
	 */
	private static void callObservers(IFutureListener listener, RunnableFuture future) {
		if (future.isCancelled()) {
			listener.onResult(null, IFutureListener.RESULT_CODE.CANCELED);
		} else {
			try {
				listener.onResult(future.get(), IFutureListener.RESULT_CODE.OK);
			} catch (InterruptedException | ExecutionException e) {
				listener.onResult(null, IFutureListener.RESULT_CODE.ERROR);
			}
		}
	}

	/**
	 * Hook for the future handed to the posted runner; returns this future unless a subclass
	 * overrides it.
	 */
	protected RunnableFuture<V> delegateFuture() {
		return this;
	}
}
