package com.cyveto.mj.sdk.gvr.vrcore.utils;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs all queued work, in order, on one worker thread. addProxyRunnable returns at once;
 * addProxyExecute blocks until its work has run and returns the result.
 */
public class SingleThreadProxy {

    private static final String TAG = "SingleThreadProxy";

    public interface ProxyRunnable {
        void run();
    }

    public interface ProxyExecute<T> {
        T execute();
    }

    private final ExecutorService executor;
    private volatile Thread workerThread;

    public SingleThreadProxy() {
        // The thread is named after the subclass, e.g. "GlassesProxy".
        final String name = getClass().getSimpleName();
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                // A daemon thread, so the worker alone does not keep the process's VM alive.
                thread.setDaemon(true);
                // Remembered so addProxyExecute can detect a call from the worker itself. A
                // replacement worker started by the executor is recorded too.
                workerThread = thread;
                return thread;
            }
        });
    }

    public void addProxyRunnable(final ProxyRunnable proxyRunnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failing task is logged so the worker goes on with the next one.
                try {
                    proxyRunnable.run();
                } catch (RuntimeException e) {
                    Log.i("GvrController", TAG + " addProxyRunnable task failed e=" + e);
                    e.printStackTrace();
                }
            }
        });
    }

    public <T> T addProxyExecute(final ProxyExecute<T> proxyExecute) {
        // Called from the worker itself: run in place, waiting would never end.
        if (Thread.currentThread() == workerThread) {
            return proxyExecute.execute();
        }
        Future<T> future = executor.submit(new Callable<T>() {
            @Override
            public T call() {
                return proxyExecute.execute();
            }
        });
        try {
            // Blocks the caller until the task has run on the worker.
            return future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and null returned, although the queued task may still
            // run later.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            // The task's own exception is rethrown, unwrapped, so callers see it as if the task
            // had run in place.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
