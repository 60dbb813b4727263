package com.drabedex.whatstat.cache;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The platform AsyncTask with an executor of two worker threads, so two loads run side by side.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
