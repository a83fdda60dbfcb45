/*
 * Runs queued c$c tasks one at a time on a single-thread executor. a(task) sets the task's a field
 * to this queue and enqueues it, starting work only when no task is current. a() polls the next
 * task, makes it current in c and executes it with no arguments.
 */
package com.iab.omid.library.jungroup.walking;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class c$d implements c$c.a {
    public final ArrayDeque<c$c> b = new ArrayDeque<>();
    public c$c c = null;
    /**
     * One core thread, at most one thread and an unbounded queue, so work submitted here never
     * runs in parallel.
     */
    public final ThreadPoolExecutor a = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public final void a() {
        c$c poll = this.b.poll();
        // When the deque is empty, c becomes null, which lets the next a(task) start its task at
        // once.
        this.c = poll;
        if (poll != null) {
            ThreadPoolExecutor threadPoolExecutor = this.a;
            Object[] objArr = new Object[0];
            if (!(poll instanceof AsyncTask)) {
                poll.executeOnExecutor(threadPoolExecutor, objArr);
            } else {
                AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) poll, threadPoolExecutor, objArr);
            }
        }
    }

    public final void a(c$c task) {
        task.a = this;
        this.b.add(task);
        // While c is non-null the new task only waits in the deque until a() is called again.
        if (this.c == null) {
            a();
        }
    }
}
