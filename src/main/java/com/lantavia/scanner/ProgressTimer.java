package com.lantavia.scanner;

import android.os.Handler;
import android.os.Looper;

/**
 * Simulated progress for a scan whose duration is known from an earlier one: it climbs on the main
 * thread from 0 to max over the given duration.
 */
class ProgressTimer {
    private static final long TICK_MS = 500;

    interface Callback {
        void onProgressUpdate(int progress);
    }

    private final int mMax;
    private final long mDuration;
    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStart;
    private volatile int mProgress;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long elapsed = android.os.SystemClock.elapsedRealtime() - mStart;
            mProgress = (int) Math.min(mMax, elapsed * mMax / Math.max(mDuration, 1));
            mCallback.onProgressUpdate(mProgress);
            if (mProgress < mMax) {
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    ProgressTimer(int max, long durationMs, Callback callback) {
        mMax = max;
        mDuration = durationMs;
        mCallback = callback;
    }

    void start() {
        mStart = android.os.SystemClock.elapsedRealtime();
        mHandler.post(mTick);
    }

    void cancel() {
        mHandler.removeCallbacks(mTick);
    }

    int getProgress() {
        return mProgress;
    }
}
