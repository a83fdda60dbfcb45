/*
 * Writes debug lines to the Android log under one tag, each prefixed with a time string and the
 * calling thread's id. Formatted, exception, stack-trace and memory helpers all build a message
 * and pass it through logf(String). The sDoLog flag gates every logging method, but assertUIThread
 * checks its condition regardless.
 */
package com.taldevik.acecasino;

import android.os.Looper;
import android.text.format.Time;
import android.util.Log;

import java.util.Formatter;
import java.util.Locale;

import junit.framework.Assert;

public class DbgUtils
{
        private static final String TAG = "SAG";
        private static final boolean sDoLog = true;
        /**
         * One shared static instance; logf overwrites it with setToNow before each use.
         */
        private static Time sTime = new Time();

        /**
         * Log a message, prefixed with the time and the thread id.
         */
        public static void logf(String msg)
        {
            if (sDoLog == true) {
                sTime.setToNow();
                String timeStr = sTime.format("<%ss in>");
                long id = Thread.currentThread().getId();
                Log.d(TAG, timeStr + "-" + id + "-" + msg);
            }
        }

        public static void logf(String msgFormat, Object... args)
		{
            if (sDoLog == true) {
                Formatter fmt = new Formatter();
                // Locale.US keeps numbers in the same format whatever the device locale is.
                fmt.format(Locale.US, msgFormat, args);
                logf(fmt.toString());
                fmt.close();
            }
		}

        /**
         * Log an exception.
         */
        public static void loge(Exception e)
        {
            if (sDoLog == true) {
                logf("Exception: %s", e.toString());
                // The stack follows the message line, one log line per frame.
                printStack(e);
            }
        }

	/**
	 * Print a stack trace.  Call this from a catch block, and you can
	 * see what the call chain was that put you into the exception.
	 */
    public static void printStack(StackTraceElement[] trace)
        {
        if (sDoLog == false) {
            return;
        }
        if(trace == null)
		{
            logf("printStack(): null trace");
		}
        else
        {
            for(int ii = 0; ii < trace.length; ++ii)
        {
                logf("ste %d: %s", ii, trace[ii].toString());
        }
        }
        }

    public static void printStack()
        {
		if (sDoLog == false) {
			return;
		}

        printStack(Thread.currentThread().getStackTrace());
        }

    public static void printStack(Exception e)
        {
		if (sDoLog == false) {
			return;
		}

        printStack(e.getStackTrace());
        }

        public static void assertUIThread()
    {
        // Throws a JUnit AssertionFailedError when the caller is not on the main looper's thread.
        Assert.assertTrue(
                Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    public static void logMemory(boolean doGC)
    {
		if (sDoLog == false) {
			return;
		}

        if (doGC)
        {
            // System.gc only requests a collection, so the figures below may still include
            // garbage.
            System.gc();
        }

        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Used memory is total minus free, with integer division to KiB. For example, total
        // 8388608 and free 2097152 give "6144K / 8192K".
        DbgUtils.logf("Memory usage: %dK / %dK",
                (total - free) / 1024, total / 1024);
    }
}
