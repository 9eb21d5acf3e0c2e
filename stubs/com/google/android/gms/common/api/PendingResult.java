// Stand-in for Google Play services' PendingResult: await() computes the result on the caller's
// thread; setResultCallback() computes it on a worker thread and delivers it on the main looper.
package com.google.android.gms.common.api;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R ready;
    private final Callable<R> work;

    public PendingResult(R ready) {
        this.ready = ready;
        this.work = null;
    }

    public PendingResult(Callable<R> work) {
        this.ready = null;
        this.work = work;
    }

    public R await() {
        if (ready != null) {
            return ready;
        }
        try {
            return work.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The wait is bounded by the timeouts of the work itself (the HTTP client's).
    public R await(long time, TimeUnit unit) {
        return await();
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (ready != null) {
            deliver(callback, ready);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                deliver(callback, await());
            }
        });
    }

    private void deliver(final ResultCallback<? super R> callback, final R result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
