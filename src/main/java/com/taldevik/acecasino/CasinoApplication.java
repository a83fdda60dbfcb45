package com.taldevik.acecasino;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;

import androidx.multidex.MultiDexApplication;

import com.telvator.cobra.PluginUtil;

import timber.log.Timber;

/**
 * The application keeps a static reference to itself and reports activity lifecycle and memory
 * pressure to crash logs.
 */
public class CasinoApplication extends MultiDexApplication {
    private static final String TAG = "CasinoApplication";
    public static CasinoApplication getApplication() { return casinoApplication; }
    private static CasinoApplication casinoApplication;

    @Override
    public void onCreate()
    {
        // Set before super.onCreate so code run during base initialization can already call
        // getApplication.
        casinoApplication = this;
        super.onCreate();
        registerComponentCallbacks(componentCallbacks);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Main is skipped in every callback, so logs show only the third-party screens opened over the
     * game.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
        new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
                // Make sure activity's class name is not "Main"
                if (!activity.getLocalClassName().equals("Main")) {
                    // Only report non-Main activities
                    PluginUtil.log("onActivityCreated:" + activity.getLocalClassName());
                }
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                // Make sure activity's class name is not "Main"
                if (!activity.getLocalClassName().equals("Main")) {
                    // Only report non-Main activities
                    PluginUtil.log("onActivityStarted:" + activity.getLocalClassName());
                }
            }

            @Override
            public void onActivityResumed(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                // Make sure activity's class name is not "Main"
                if (!activity.getLocalClassName().equals("Main")) {
                    // Only report non-Main activities
                    PluginUtil.log("onActivityStopped:" + activity.getLocalClassName());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
                // Make sure activity's class name is not "Main"
                if (!activity.getLocalClassName().equals("Main")) {
                    // Only report non-Main activities
                    PluginUtil.log("onActivityDestroyed:" + activity.getLocalClassName());
                }
            }
    };

    private final ComponentCallbacks2 componentCallbacks = new ComponentCallbacks2() {
        @Override
        public void onLowMemory() {
            // Do nothing
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Do nothing
        }

        @SuppressLint("SwitchIntDef")
        @Override
        public void onTrimMemory(int level) {
            // Background level records only the level; the running and low-memory levels also
            // snapshot heap sizes for crash reports.
            switch (level) {
                // The process has gone into the background. Ideally no memory to be released.
                case TRIM_MEMORY_BACKGROUND:
                    PluginUtil.setCustomKey("onTrimMemory", "TRIM_MEMORY_BACKGROUND");
                    break;

                // The device is running extremely low on memory.
                case TRIM_MEMORY_RUNNING_CRITICAL:
                    logTrimMemory("TRIM_MEMORY_RUNNING_CRITICAL");
                    break;

                // The device is running low on memory.
                case TRIM_MEMORY_RUNNING_LOW:
                    logTrimMemory("TRIM_MEMORY_RUNNING_LOW");
                    break;

                // The process has gone into the background. Significant memory will be released.
                case TRIM_MEMORY_COMPLETE:
                    logTrimMemory("TRIM_MEMORY_COMPLETE");
                    break;

                // The device is running moderately low on memory.
                case TRIM_MEMORY_RUNNING_MODERATE:
                    logTrimMemory("TRIM_MEMORY_RUNNING_MODERATE");
                    break;

                // The process has gone into the background. Some memory will be released.
                case TRIM_MEMORY_MODERATE:
                    logTrimMemory("TRIM_MEMORY_MODERATE");
                    break;
            }
        }
    };

    private void logTrimMemory(String event) {
        Timber.d("Memory trim: " + event);

        // Every size is divided down to whole megabytes, so 1.9 MB shows as 1MB.
        Long megaByte = 1024L * 1024L;
        Long totalMemory = Runtime.getRuntime().totalMemory() / megaByte;
        Long freeMemory = Runtime.getRuntime().freeMemory() / megaByte;
        Long maxMemory = Runtime.getRuntime().maxMemory() / megaByte;
        Long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize() / megaByte;
        Long nativeHeapSize = Debug.getNativeHeapSize() / megaByte;

        PluginUtil.setCustomKey("memory_trim_level", event);
        PluginUtil.setCustomKey("total_memory", totalMemory.toString() + "MB");
        PluginUtil.setCustomKey("free_memory", freeMemory.toString() + "MB");
        // Java heap in use is total minus free, e.g. 256 total and 64 free gives 192MB.
        PluginUtil.setCustomKey("memory_usage", Long.valueOf(totalMemory - freeMemory).toString() + "MB");
        PluginUtil.setCustomKey("max_memory", maxMemory.toString() + "MB");
        PluginUtil.setCustomKey("native_heap_allocated", nativeHeapAllocatedSize.toString() + "MB");
        PluginUtil.setCustomKey("native_heap_size", nativeHeapSize.toString() + "MB");
    }
}
