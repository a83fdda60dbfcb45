/*
 * Holds one initializer together with the names of the entries it must wait for, plus the flags
 * and timing the scheduler reads.
 */
package com.telvator.bfglib.BackgroundInitialization;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ClassDependency
{
    private static final String TAG = ClassDependency.class.getSimpleName();
    private final String mClassName;
    private final Runnable mInitializer;
    /**
     * Full class names of the entries that must finish first; matched against other entries'
     * getClassName.
     */
    private final String[] mDependentClassNames;
    private boolean mQueuedToRun = false;
    private boolean mHasBeenInitialized = false;
    private long mRunStartTime;
    private long mRunElapsedTime;

    public ClassDependency(@NonNull final String className, @NonNull final Runnable initializer, @Nullable String... dependentClasses)
    {
        mClassName = className;
        mInitializer = initializer;
        mDependentClassNames = dependentClasses;
    }

    /**
     * Times the initializer in wall-clock milliseconds; the initialized flag is set only after it
     * returns, so an exception leaves the flag false and the elapsed time unchanged.
     */
    public void run()
    {
        mRunStartTime = System.currentTimeMillis();
        mInitializer.run();
        mRunElapsedTime = System.currentTimeMillis() - mRunStartTime;
        mHasBeenInitialized = true;
    }

    @NonNull
    public String[] getDependentClasses()
    {
        return mDependentClassNames;
    }

    @NonNull
    public String getClassName()
    {
        return mClassName;
    }

    /**
     * Drops everything up to the last dot, e.g. "a.b.Foo" gives "Foo"; a name without a dot gives
     * lastIndexOf -1, so the whole name is returned.
     */
    @NonNull
    public String getSimpleClassName()
    {
        String className = getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public boolean hasBeenQueuedToRun()
    {
        return mQueuedToRun;
    }

    public void setQueuedToRun(boolean queuedToRun)
    {
        mQueuedToRun = queuedToRun;
    }

    public boolean hasBeenInitialized()
    {
        return mHasBeenInitialized;
    }

    public long getRunElapsedTime()
    {
        return mRunElapsedTime;
    }

    void mock_setHasBeenInitialized(boolean hasBeenInitialized)
    {
    }
}
