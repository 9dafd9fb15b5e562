// Stand-in for Google Play services' Continuation, not the real library.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {
	TContinuationResult then(Task<TResult> task) throws Exception;
}
