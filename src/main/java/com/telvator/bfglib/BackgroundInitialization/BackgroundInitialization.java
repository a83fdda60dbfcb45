/*
 * Runs a list of initializer entries on background threads, starting each only after every entry
 * it names as a dependency has finished, while the UI thread blocks until all are done.
 * initializeSingletons loops on the UI thread: check for completion, queue every unqueued entry
 * whose dependencies are met, then wait on a shared lock. Each task notifies that lock when it
 * ends, so the loop re-checks at once. Entries whose initializer throws an Exception, or that
 * depend on a failed entry, go into a synchronized set and count as finished.
 */
package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BackgroundInitialization
{
    final private static String TAG = BackgroundInitialization.class.getSimpleName();
    private final boolean LOG_INITIALIZATION = true;
    private Object mUIThreadLock = new Object();
    /**
     * Caps each wait, so a notify sent while the UI thread is not waiting delays the next check by
     * at most 100 ms.
     */
    private final int UI_LOCK_POLLING_INTERVAL_MS = 100;
    // Entries whose initializer threw, or that depend on such an entry; they count as done.
    private final Set<ClassDependency> mFailedInitializers = Collections.synchronizedSet(new HashSet<ClassDependency>());

    /**
     * Called off the UI thread it logs an error and returns without running anything; with an
     * empty list the loop never runs.
     */
    public void initializeSingletons(@NonNull ArrayList<ClassDependency> classes)
    {
        if (!bfgUtils.onUiThread())
        {
            bfgLog.e(TAG, "initializeSingletons must be called from the UI/main thread");
            return;
        }

        bfgLog.debug(TAG, "Starting background initialization");
        ThreadPool threadPool = new ThreadPool();

        // With B depending on A, the first pass queues only A, and a pass after A's task finishes
        // queues B.
        while(!allInitializersHaveCompleted(classes))
        {
            initClassesWhenDependenciesMet(classes, threadPool);
            pauseUiThread();
        }

        threadPool.shutdownAndAwaitTermination();
        bfgLog.debug(TAG, "Finished background initialization");
    }

    /**
     * Logs pending names, e.g. "PendingDependencies: Foo, Bar", then returns true only when each
     * entry is initialized or in the failed set.
     */
    boolean allInitializersHaveCompleted(ArrayList<ClassDependency> classes)
    {
        StringBuilder pendingItemsLog = new StringBuilder().append("PendingDependencies: ");
        boolean firstItemLogged = false;
        for (ClassDependency classDependency : classes)
        {
            if (!classDependency.hasBeenInitialized())
            {
                if (firstItemLogged)
                {
                    pendingItemsLog.append(", ");
                }
                pendingItemsLog.append(classDependency.getSimpleClassName());
                firstItemLogged = true;
            }
        }
        bfgLog.debug(TAG, pendingItemsLog.toString());
        for (ClassDependency classDependency : classes)
        {
            if (!classDependency.hasBeenInitialized() && !mFailedInitializers.contains(classDependency))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The queued flag, set on the UI thread right after submission, keeps an entry from being
     * submitted again on later passes.
     */
    void initClassesWhenDependenciesMet(ArrayList<ClassDependency> classes, ThreadPool executor)
    {
        for (final ClassDependency classDependency : classes)
        {
            if (classDependency.hasBeenQueuedToRun())
            {
                continue;
            }

            if (allDependenciesHaveBeenMet(classDependency, classes))
            {
                executor.queueTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        bfgLog.debug(TAG, String.format(Locale.US, "Thread %s: Initializing %s", Thread.currentThread().getName(), classDependency.getSimpleClassName()));
                        try
                        {
                            // On an exception run() never marks the entry initialized, so it is
                            // recorded as failed and the wait loop in initializeSingletons can end.
                            classDependency.run();
                        }
                        catch (Exception e)
                        {
                            mFailedInitializers.add(classDependency);
                            bfgLog.e(TAG, String.format(Locale.US, "Exception not caught while initializing %s:\n%s", classDependency.getClassName(), e.getMessage()));
                        }
                        bfgLog.debug(TAG, String.format(Locale.US, "Thread %s: %s initialized in %dms", Thread.currentThread().getName(), classDependency.getSimpleClassName(), classDependency.getRunElapsedTime()));
                        // Runs after success and failure alike, so the UI thread re-checks after
                        // every task.
                        resumeUiThread();
                    }
                });
                classDependency.setQueuedToRun(true);
            }
        }
    }

    /**
     * Returns false once a named dependency is absent from the list or not yet initialized; with
     * no dependencies it returns true. If a dependency failed, this entry joins the failed set and
     * is never queued: C depending on a throwing B is marked failed on the next pass.
     */
    boolean allDependenciesHaveBeenMet(ClassDependency classDependency, ArrayList<ClassDependency> classDependencies)
    {
        for(String dependentClassName: classDependency.getDependentClasses())
        {
            ClassDependency dependentClass = findClassDependencyByName(dependentClassName, classDependencies);
            if (dependentClass != null && mFailedInitializers.contains(dependentClass))
            {
                mFailedInitializers.add(classDependency);
                return false;
            }
            if(dependentClass == null || !dependentClass.hasBeenInitialized())
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Linear search on the full name; first match, or null.
     */
    ClassDependency findClassDependencyByName(String className, ArrayList<ClassDependency> classDependencies)
    {
        for(ClassDependency classDependency : classDependencies)
        {
            if (classDependency.getClassName().equals(className))
            {
                return classDependency;
            }
        }

        return null;
    }

    //===============================================================
    // UiThread and Background Thread Coordination

    private void pauseUiThread()
    {
        if (!bfgUtils.onUiThread())
        {
            bfgLog.e(TAG, "pauseUiThread must be called from the UI/main thread");
            return;
        }

        synchronized (mUIThreadLock)
        {
            try
            {
                // Returns after the poll interval or on a worker's notify, whichever comes first.
                mUIThreadLock.wait(UI_LOCK_POLLING_INTERVAL_MS);
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Unable to pause UI thread", e);
            }
        }
    }

    private void resumeUiThread()
    {
        synchronized (mUIThreadLock)
        {
            try
            {
                mUIThreadLock.notify();
            }
            catch (IllegalMonitorStateException e)
            {
                bfgLog.e(TAG, "Unable to resume UI thread", e);
            }
        }
    }
}
