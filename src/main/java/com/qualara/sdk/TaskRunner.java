/*
 * Shared thread pool for running work off the caller's thread; threads are created on demand and
 * reused when idle.
 */
package com.qualara.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public enum TaskRunner {
    instance;
    
    private final ExecutorService executor = Executors.newCachedThreadPool();

    TaskRunner() {
    }

    /**
     * Unlike execute, this returns a Future the caller can wait on or cancel.
     */
    public final Future<?> submit(Runnable runnable) {
        return this.executor.submit(runnable);
    }

    public final void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }
}
