package com.telvator.bfglib.bfgutils;

import android.os.SystemClock;

import com.telvator.bfglib.bfgManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Gateway {

  private static final boolean SHOULD_LOG_VERBOSE = false;				
  private static final boolean SHOULD_LOG_PENDING_OPEN_LISTENERS = false;
  
  private static final String TAG = Gateway.class.getSimpleName();	
  
  private static final Object LOCK = new Object();
  private static final Object PENDING_OPEN_LISTENERS_LOCK = new Object();

  private static final ArrayList<String> sActiveGateways = new ArrayList<>();

  public static final String NOTIFICATION_DEADLOCK_SUSPECTED = "DEADLOCK_SUSPECTED";
  
  private static boolean enableSuspendTimeouts = false;

  private static long deadlockTimeoutMs = 1000 * 60;
  
  private static ArrayList<String> classesToSuspend = null;

  private static int suspendTimeMaxMs = 0;
  private static int suspendTimeMinMs = 0;
  
  private String mGatewayName;		
  private volatile boolean mIsOpen = false;
  private final ConcurrentLinkedQueue<GatewayOpenListener> mPendingOpenListeners = new ConcurrentLinkedQueue<>();
  private Timer mTimer;
  private boolean mDeadlockWasReported = false;

  public interface GatewayOpenListener
  {
    /**
     * The gateway is now open.
     */
    void onOpen();

  }
  
  /**
   * These settings are static and apply to every gateway. Calling this also turns on suspend
   * timeouts.
   */
  public static void setDeadlockSettings(long maxTimeoutMillis, int suspendMaxMillis, int suspendMinMillis, ArrayList<String> classesToSuspend)
  {
    deadlockTimeoutMs = maxTimeoutMillis;
    Gateway.classesToSuspend = classesToSuspend;
    suspendTimeMaxMs = suspendMaxMillis;
    suspendTimeMinMs = suspendMinMillis;

    enableSuspendTimeouts = true;
  }
  
  public static void disableSuspendingTimeouts()
  {
    enableSuspendTimeouts = false;
  }
  
  private String threadName()
  {
    return String.format(Locale.US, "%s@%d", Thread.currentThread().getName(), Thread.currentThread().getId());
  }

  public Gateway(String gatewayName)
  {
    this(gatewayName, true);
  }

  public Gateway(String gatewayName, boolean allowSuspendingTimeouts)
  {
    // The hash code is appended so that gateways created with the same name can be told apart in
    // log messages.
    mGatewayName = gatewayName + "@" + hashCode();

    if (allowSuspendingTimeouts)
    {
      suspendForRandomTime(gatewayName);
    }
  }
  
  private void suspendForRandomTime(String ownerName)
  {
  }

  /**
   * @return true or false depending on whether the gateway has already been opened or not.
   */
  public boolean isOpen() {
    return mIsOpen;
  }

  /**
   * Open the gateway if it is not already so, releasing all threads waiting on the gateway and running any
   * outstanding callbacks.
   */
  public synchronized void open()
  {
    synchronized (LOCK)
    {
      // Opening happens at most once per instance; a repeat call only logs. Both open() and
      // waitUntilOpen() hold LOCK, so a waiter cannot miss the notify between its isOpen() check
      // and wait().
      if (!mIsOpen)
      {
        // Release threads that were waiting on us
        LOCK.notifyAll();
        // If we have callbacks outstanding, run them now
        if (mPendingOpenListeners.size() > 0)
        {
          // Listeners run later on the posted runnable, not on the thread that opens the gateway.
          // Anything added after this post but before the runnable polls is drained in the same
          // pass.
          bfgManager.postRunnable(new Runnable()
          {
            @Override
            public void run()
            {
              synchronized (PENDING_OPEN_LISTENERS_LOCK)
              {
                // A listener that throws is logged and the rest still run.
                GatewayOpenListener callback = mPendingOpenListeners.poll();
                while (callback != null)
                {
                  try
                  {
                    callback.onOpen();
                  } catch (Exception e)
                  {
                    bfgLog.d(TAG, "Exception", e);
                  }
                  callback = mPendingOpenListeners.poll();
                }
              }
            }
          });
        }
        // Mark that we're now open so any future callers can proceed immediately
        mIsOpen = true;
      }
      else
      {
        bfgLog.debug(TAG, String.format(Locale.US, "Attempted to open gateway %s that was already open for thread %s",
                                        mGatewayName, threadName()));
      }
    }
  }

  /**
   * Block the current thread until this {@link Gateway} has been opened.
   * <p>
   * Be aware that if invoked on the UI thread, this will drastically diminish the user experience by
   * freezing the entire app. Only use this method if you are absolutely certain you don't care about
   * that.
   */
  public void waitUntilOpen() {
    synchronized (LOCK) {
      // The loop guards against spurious wakeups and against being woken when a different gateway
      // opens.
      while (!isOpen()) {
        try {
          String logString = String.format(">>> Waiting for gateway %s to open for thread %s",
              mGatewayName, threadName());
          bfgLog.debug(TAG, logString);

          long start = SystemClock.elapsedRealtime();
          LOCK.wait();

          bfgLog.debug(TAG, String.format(Locale.US,
              ">>> Released wait on gateway %s for thread %s after %dms", mGatewayName,
              threadName(), SystemClock.elapsedRealtime() - start));
        }
        catch (InterruptedException e) {
          bfgLog.e(TAG, String.format(Locale.US,
              "Ignoring attempt to interrupt waiting for gateway %s to open for thread %s",
              mGatewayName, threadName()));
        }
      }
    }
  }

  /**
   * Use the provided {@link GatewayOpenListener} as a callback when the gateway opens or immediately
   * if the gateway is already open.
   *
   * @param openListener The callback to be called once the gateway is open or run immediately if the
   *                     gateway is already open.
   */
  public synchronized void deferUntilOpen(GatewayOpenListener openListener) {
    // The null check below still applies if the assertion does not throw, so a null listener is
    // ignored rather than queued.
    bfgAssert.isNotNull(openListener, "openListener param cannot be null in deferUntilOpen");
    synchronized (LOCK) {
      if (openListener != null) {
        if (mIsOpen) {
          // Unlike queued listeners, this runs on the caller's thread while LOCK and this
          // instance's monitor are held.
          openListener.onOpen();
        } else {
          mPendingOpenListeners.add(openListener);
        }
      }
    }
  }
}
