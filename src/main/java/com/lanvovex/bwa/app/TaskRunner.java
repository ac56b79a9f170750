package com.lanvovex.bwa.app;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a background thread. Threads are shared between runners and end when idle.
 */
public class TaskRunner {

    private static final Executor executor = Executors.newCachedThreadPool();

    public <T> void executeAsync(final BaseTask<T> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                task.call();
            }
        });
    }
}
