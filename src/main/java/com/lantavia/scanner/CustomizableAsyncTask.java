package com.lantavia.scanner;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task run on a given executor whose progress, result and cancellation are delivered on the main
 * thread, like android.os.AsyncTask.
 */
public abstract class CustomizableAsyncTask<Params, Progress, Result> {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final AtomicBoolean mCancelled = new AtomicBoolean(false);
    private volatile Thread mThread;

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final CustomizableAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                mThread = Thread.currentThread();
                Result result = null;
                try {
                    result = doInBackground(params);
                } finally {
                    mThread = null;
                    final Result finalResult = result;
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCancelled()) {
                                onCancelled();
                            } else {
                                onPostExecute(finalResult);
                            }
                        }
                    });
                }
            }
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean changed = mCancelled.compareAndSet(false, true);
        Thread thread = mThread;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return changed;
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (isCancelled()) {
            return;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
