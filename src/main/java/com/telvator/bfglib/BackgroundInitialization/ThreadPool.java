/*
 * Wraps a cached executor that creates threads as tasks are submitted, and shuts it down in two
 * stages.
 */
package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
    private static final int TIMEOUT_WAIT_MS = 60;
    private ExecutorService mExecutionPool;

    public ThreadPool()
    {
        mExecutionPool = Executors.newCachedThreadPool();
    }

    ThreadPool(ExecutorService poolMock)
    {
    }

    public void queueTask(@NonNull Runnable taskRunnable)
    {
        mExecutionPool.submit(taskRunnable);
    }

    /**
     * Stops new submissions and waits up to 60 seconds; if tasks remain, interrupts them and waits
     * another 60 seconds, printing to stderr if they still run. If the waiting thread is
     * interrupted, forces shutdown and restores its interrupt flag.
     */
    public void shutdownAndAwaitTermination()
    {
        mExecutionPool.shutdown();
        try
        {
            if (!mExecutionPool.awaitTermination(TIMEOUT_WAIT_MS, TimeUnit.SECONDS))
            {
                mExecutionPool.shutdownNow();
                if (!mExecutionPool.awaitTermination(TIMEOUT_WAIT_MS, TimeUnit.SECONDS))
                {
                    System.err.println("Pool did not terminate");
                }
            }
        }
        catch (InterruptedException ie)
        {
            mExecutionPool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
