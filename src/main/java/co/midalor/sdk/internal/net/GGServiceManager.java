/*
 * Provides one process-wide GGService created by the first initialize call, with registration and
 * action calls forwarded to it. setUseUILoop has to run before initialize to affect that service.
 * updateServiceMode keeps the last emptiness and connectivity flags and, when a handler and a
 * positive period exist, uses state changes to cancel or schedule the delayed dispatch message.
 */
package co.midalor.sdk.internal.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.util.logger.RaveLog;

public class GGServiceManager implements IServiceManager {
    
    private static final int DEF_MESSAGE_WHAT = 0x01;
    
    private static final String TAG = "GGServiceManager";
    private static GGServiceManager instance = null;
    
    /**
     * Read only when initialize builds the GGService, so changing it afterwards does not affect
     * the existing service.
     */
    private static boolean useUILoop = false;
    
    private GGService mService;
    private Context ctx;
    
    
    private boolean isEmpty = false;
    private boolean isHasConnection = true;
    /**
     * A value of zero or below keeps updateServiceMode from touching the handler.
     */
    private long dispatchPeriodInMillis = 10000L;
    

    /**
     * Never assigned here, so updateServiceMode skips the scheduling of dispatch messages while it
     * is null.
     */
    private Handler handler;
    
    private GGServiceManager() {}
    
    public static void setUseUILoop(boolean flag) {
        useUILoop = flag;
    }
    
    public static GGServiceManager getInstance() {
        synchronized (GGServiceManager.class) {
            if (instance == null) {
               instance = new GGServiceManager();
            }
        }
        return instance;
    }
    
    public synchronized void initialize(Context ctx) {
        // Any later call returns here without replacing the service, even if it passes a different
        // Context.
        if (this.ctx != null) {
            return;
        }
        this.ctx = ctx;
        mService = new GGService(ctx, useUILoop);
    }
    
    @Override
    public boolean registerServerByType(ServerType type, AbsServer server) {
        if (mService != null) {
            mService.registerServerByType(type, server);
            return true;
        }
        RaveLog.e(TAG, "Service is null, cannot register server type [" + type + "]");
        return false;
    }
    
    public void startAction(int actionId, Intent extras, long delayMillis) throws GGStartActionServiceException {
        if (mService != null) {
            mService.onStartAction(actionId, extras, delayMillis);
        } else {
            RaveLog.e(TAG, "Service is null, cannot start action");
        }
    }
    
    public void removeScheduledAction(int actionId) {
        mService.removeScheduledAction(actionId);
    }
    
    public boolean isActionScheduled(int actionId) {
        return mService.isScheduled(actionId);
    }
    
    @Override
    public void updateConnectionStatus(boolean isConnected) {
        // Passes the stored emptiness flag back in, so only the connection state can change
        // through this path.
        updateServiceMode(isEmpty, isConnected);
    }
    
    private synchronized void updateServiceMode(boolean isEmpty, boolean isConnected) {
        // Returns when neither flag changed, so repeated reports of the same state never queue
        // extra dispatch messages.
        if ((this.isEmpty == isEmpty) && (this.isHasConnection == isConnected))
            return;
        
        if (this.dispatchPeriodInMillis > 0 && this.handler != null) {
            // For example, going from connected to disconnected removes pending dispatch messages,
            // and reconnecting while not empty posts one after dispatchPeriodInMillis, 10000 ms by
            // default.
            if (isEmpty || !isConnected) {
                this.handler.removeMessages(DEF_MESSAGE_WHAT);
            }
            
            if (!isEmpty && isConnected) {
                this.handler.sendMessageDelayed(this.handler.obtainMessage(DEF_MESSAGE_WHAT), this.dispatchPeriodInMillis);
            }
        }
        
        this.isEmpty = isEmpty;
        this.isHasConnection = isConnected;
    }


    @Override
    public void setDispatchPeriod(long dispatchPeriodInMillis) {
        this.dispatchPeriodInMillis = dispatchPeriodInMillis;
    }
}
