// Stand-in for Google Play services (host program: the Play services app, absent here): a
// result that is worked out on a background thread and handed to its callback on the main
// thread.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PendingResult<R extends Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Object lock = new Object();
    private R result;
    private ResultCallback<? super R> callback;

    /**
     * Unlike the abstract class in Play services, this stub is built directly and starts its work
     * at once on a shared thread pool.
     */
    public PendingResult(final Callable<R> work) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                R value;
                try {
                    value = work.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                synchronized (lock) {
                    result = value;
                    deliver();
                }
            }
        });
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (lock) {
            this.callback = callback;
            deliver();
        }
    }

    private void deliver() {
        if (result == null || callback == null) return;
        final R value = result;
        final ResultCallback<? super R> target = callback;
        callback = null;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                target.onResult(value);
            }
        });
    }
}
