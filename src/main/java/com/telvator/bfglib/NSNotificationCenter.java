package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers named notifications to observers. An observer names the public method (taking one
 * {@link NSNotification}) that is called for a notification name; a non-null sender restricts it
 * to notifications carrying that object. Observers are called on the main thread.
 */
public class NSNotificationCenter
{
    private static final String TAG = NSNotificationCenter.class.getSimpleName();
    private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private static class Observer
    {
        final Object target;
        final String selector;
        final String name;
        final Object sender;

        Observer(Object target, String selector, String name, Object sender)
        {
            this.target = target;
            this.selector = selector;
            this.name = name;
            this.sender = sender;
        }
    }

    private final List<Observer> mObservers = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static NSNotificationCenter defaultCenter()
    {
        return sDefaultCenter;
    }

    public static void AddObserver(Object observer, String selector, String name, Object sender)
    {
        defaultCenter().addObserver(observer, selector, name, sender);
    }

    public static void RemoveObserver(Object observer)
    {
        defaultCenter().removeObserver(observer);
    }

    public void addObserver(Object observer, String selector, String name, Object sender)
    {
        if (observer == null || selector == null || name == null)
        {
            return;
        }
        synchronized (mObservers)
        {
            for (Observer o : mObservers)
            {
                if (o.target == observer && o.selector.equals(selector) && o.name.equals(name) && o.sender == sender)
                {
                    return;
                }
            }
            mObservers.add(new Observer(observer, selector, name, sender));
        }
    }

    public void removeObserver(Object observer)
    {
        synchronized (mObservers)
        {
            mObservers.removeIf(o -> o.target == observer);
        }
    }

    public void removeObserver(Object observer, String name, Object sender)
    {
        synchronized (mObservers)
        {
            mObservers.removeIf(o -> o.target == observer && (name == null || o.name.equals(name))
                    && (sender == null || o.sender == sender));
        }
    }

    /**
     * Delivers the notification to its observers on the main thread, after {@code delayMillis}
     * (at once when 0 and already on the main thread).
     */
    public void postNotification(final NSNotification notification, long delayMillis)
    {
        if (notification == null)
        {
            return;
        }
        if (delayMillis <= 0 && Looper.myLooper() == Looper.getMainLooper())
        {
            deliver(notification);
        }
        else
        {
            mMainHandler.postDelayed(() -> deliver(notification), Math.max(0, delayMillis));
        }
    }

    private void deliver(NSNotification notification)
    {
        List<Observer> matching = new ArrayList<>();
        synchronized (mObservers)
        {
            for (Observer o : mObservers)
            {
                if (o.name.equals(notification.getName()) && (o.sender == null || o.sender == notification.getObject()))
                {
                    matching.add(o);
                }
            }
        }
        for (Observer o : matching)
        {
            try
            {
                Method method = findMethod(o.target.getClass(), o.selector);
                if (method == null)
                {
                    bfgLog.e(TAG, "Observer " + o.target.getClass().getName() + " has no method " + o.selector + "(NSNotification)");
                    continue;
                }
                method.setAccessible(true);
                method.invoke(o.target, notification);
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Exception delivering " + notification.getName() + " to " + o.selector, e);
            }
        }
    }

    private static Method findMethod(Class<?> type, String name)
    {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                return c.getDeclaredMethod(name, NSNotification.class);
            }
            catch (NoSuchMethodException ignored)
            {
            }
        }
        return null;
    }
}
