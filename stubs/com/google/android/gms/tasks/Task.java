// Stand-in for Google Play services' Task (com.google.android.gms.tasks), not the real library.
// A task holds one result or one exception; listeners added before completion run when it
// completes, listeners added after run at once on the calling thread.
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

	private boolean complete;
	private TResult result;
	private Exception exception;
	private final List<Runnable> pending = new ArrayList<>();

	synchronized boolean complete(TResult value, Exception error) {
		if (complete)
			return false;
		complete = true;
		result = value;
		exception = error;
		List<Runnable> run = new ArrayList<>(pending);
		pending.clear();
		for (Runnable r : run)
			r.run();
		return true;
	}

	private synchronized void whenDone(Runnable r) {
		if (complete)
			r.run();
		else
			pending.add(r);
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	public synchronized boolean isSuccessful() {
		return complete && exception == null;
	}

	public synchronized Exception getException() {
		return exception;
	}

	public synchronized TResult getResult() {
		if (!complete)
			throw new IllegalStateException("Task is not yet complete");
		if (exception != null)
			throw new RuntimeException(exception);
		return result;
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		whenDone(() -> listener.onComplete(this));
		return this;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		whenDone(() -> {
			if (exception == null)
				listener.onSuccess(result);
		});
		return this;
	}

	public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
		return addOnSuccessListener(listener);
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		whenDone(() -> {
			if (exception != null)
				listener.onFailure(exception);
		});
		return this;
	}

	public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
		return addOnFailureListener(listener);
	}

	public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
		Task<R> next = new Task<>();
		whenDone(() -> {
			try {
				next.complete(continuation.then(this), null);
			} catch (Exception e) {
				next.complete(null, e);
			}
		});
		return next;
	}

	public <R> Task<R> continueWithTask(Continuation<TResult, Task<R>> continuation) {
		Task<R> next = new Task<>();
		whenDone(() -> {
			Task<R> inner;
			try {
				inner = continuation.then(this);
			} catch (Exception e) {
				next.complete(null, e);
				return;
			}
			inner.addOnCompleteListener(t -> next.complete(t.result, t.exception));
		});
		return next;
	}
}
