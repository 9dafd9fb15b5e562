// Stand-in for Google Play services' Tasks helpers, not the real library.
package com.google.android.gms.tasks;

public final class Tasks {

	private Tasks() {
	}

	public static <T> Task<T> forResult(T result) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		source.setResult(result);
		return source.getTask();
	}

	public static <T> Task<T> forException(Exception e) {
		TaskCompletionSource<T> source = new TaskCompletionSource<>();
		source.setException(e);
		return source.getTask();
	}

	/** Completes once every task has completed; fails with the first failure met. */
	public static Task<Void> whenAll(Task<?>... tasks) {
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		int[] left = { tasks.length };
		Exception[] failure = { null };
		if (tasks.length == 0)
			source.setResult(null);
		for (Task<?> t : tasks) {
			t.addOnCompleteListener(done -> {
				synchronized (left) {
					if (!done.isSuccessful() && failure[0] == null)
						failure[0] = done.getException();
					if (--left[0] == 0) {
						if (failure[0] != null)
							source.setException(failure[0]);
						else
							source.setResult(null);
					}
				}
			});
		}
		return source.getTask();
	}
}
