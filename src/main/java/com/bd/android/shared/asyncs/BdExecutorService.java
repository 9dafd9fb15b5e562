package com.bd.android.shared.asyncs;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single worker thread whose submitted tasks come back as NotifyingFuture.
 */
public class BdExecutorService extends ThreadPoolExecutor implements INotifyingExecutorService {

    public BdExecutorService() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new NotifyingFuture<>(callable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new NotifyingFuture<>(runnable, value);
    }

    @Override
    public <T> INotifyingFuture<T> submit(Callable<T> c) {
        return (INotifyingFuture<T>) super.submit(c);
    }

    @Override
    public INotifyingFuture<Void> submit(Runnable r) {
        return (INotifyingFuture<Void>) super.<Void>submit(r, null);
    }

    @Override
    public <T> INotifyingFuture<T> submit(Runnable r, T result) {
        return (INotifyingFuture<T>) super.submit(r, result);
    }
}
