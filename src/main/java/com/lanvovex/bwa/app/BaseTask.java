package com.lanvovex.bwa.app;

import java.util.concurrent.Callable;

/**
 * A unit of background work for {@link TaskRunner}. Its call() runs off the main thread, so it
 * posts any UI change back itself.
 */
public abstract class BaseTask<T> implements Callable<T> {

    @Override
    public abstract T call();
}
