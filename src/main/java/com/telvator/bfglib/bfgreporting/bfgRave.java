package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.config.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SDK's view of the social SDK (RAVE): its current user's id, and who waits for it. The id
 * becomes known when the social SDK has started ({@link #raveReady(String)}); listeners that ask
 * before then are answered at that moment, later ones at once.
 */
public class bfgRave
{
    private static final String TAG = bfgRave.class.getSimpleName();
    public static final String RAVE_ID_CHANGED_NOTIFICATION = "RaveIdChanged";
    private static final String GOOGLE_LOGIN_ENABLED_SETTING = "BigFishSettings.Android.GoogleLoginEnabled";

    private static bfgRave sInstance;

    public interface RaveReadyListener
    {
        void onComplete(String raveId);
    }

    private final List<RaveReadyListener> mReadyListeners = new ArrayList<>();
    private volatile boolean mRaveInitialized;
    private volatile String mCurrentRaveId;
    private volatile boolean mCurrentAuthenticated;
    private volatile boolean mCurrentPersonalized;
    private volatile String mCurrentAuthenticatedPlugin;
    private volatile boolean mGoogleLoginEnabled;

    public static synchronized bfgRave sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgRave();
        }
        return sInstance;
    }

    public void listenForRaveReady(RaveReadyListener listener)
    {
        if (listener == null)
        {
            return;
        }
        synchronized (mReadyListeners)
        {
            if (!mRaveInitialized)
            {
                mReadyListeners.add(listener);
                return;
            }
        }
        listener.onComplete(mCurrentRaveId);
    }

    /**
     * Starts the social SDK through the account screens' scene pack (the app's config.json); from
     * then on its current user, and each change of it, is known here.
     */
    public void initializeRave(Context context)
    {
        BigFishScenePack.initializeScenePack(context, new RaveCompletionListener()
        {
            @Override
            public void onComplete(RaveException exception)
            {
                if (exception != null)
                {
                    bfgLog.e(TAG, "RAVE started without a session: " + exception.getMessage());
                }
                if (!MidaLor.isInitialized())
                {
                    return;
                }
                MidaLor.usersManager.addCurrentUserObserver(new RaveUsersManager.RaveCurrentUserObserver()
                {
                    @Override
                    public void userChanged(Collection<String> changedKeys)
                    {
                        readCurrentUser();
                    }
                });
                readCurrentUser();
            }
        });
    }

    private void readCurrentUser()
    {
        RaveUser user = MidaLor.getCurrentUser();
        if (user == null)
        {
            return;
        }
        boolean authenticated = user.getAccountState() == RaveUser.RaveUserState.AUTHENTICATED;
        mCurrentAuthenticatedPlugin = authenticated && MidaLor.authenticationManager instanceof RaveCoreAuthentication
                ? ((RaveCoreAuthentication) MidaLor.authenticationManager).getMetaUser().getLoginPlugin() : null;
        currentUserChanged(user.getRaveId(), authenticated, user.getAccountState() == RaveUser.RaveUserState.PERSONALIZED);
    }

    /** Settles whether Google login is offered, from the config's RAVE settings (off unless set). */
    public static void finalizeGoogleLoginStatus()
    {
        Object enabled = Config.Companion.getInstance().getRaveConfigSettings().get(GOOGLE_LOGIN_ENABLED_SETTING);
        sharedInstance().mGoogleLoginEnabled = Boolean.TRUE.equals(enabled);
    }

    public boolean getGoogleLoginEnabled()
    {
        return mGoogleLoginEnabled;
    }

    public boolean isRaveInitialized()
    {
        return mRaveInitialized;
    }

    public String currentRaveId()
    {
        return mCurrentRaveId;
    }

    /** The current user signed in with credentials. */
    public boolean isCurrentAuthenticated()
    {
        return mCurrentAuthenticated;
    }

    /** The connect plugin (e.g. "BigFish", "Facebook", "Google") the current user signed in with. */
    public String getCurrentAuthenticatedPlugin()
    {
        return mCurrentAuthenticatedPlugin;
    }

    public RavePluginType getCurrentAuthenticatedPluginType()
    {
        return RavePluginType.fromName(mCurrentAuthenticatedPlugin);
    }

    /** The current user gave a profile (name, picture) without signing in. */
    public boolean isCurrentPersonalized()
    {
        return mCurrentPersonalized;
    }

    /**
     * The social SDK's current user changed: its id and whether it is authenticated or
     * personalized.
     */
    public void currentUserChanged(String raveId, boolean authenticated, boolean personalized)
    {
        mCurrentAuthenticated = authenticated;
        mCurrentPersonalized = personalized;
        raveReady(raveId);
    }

    /**
     * The social SDK has started and its current user has {@code raveId}: answers the waiting
     * listeners, and tells observers of "RaveIdChanged" when the id is a new one.
     */
    public void raveReady(String raveId)
    {
        String previous = mCurrentRaveId;
        List<RaveReadyListener> waiting;
        synchronized (mReadyListeners)
        {
            mCurrentRaveId = raveId;
            mRaveInitialized = true;
            waiting = new ArrayList<>(mReadyListeners);
            mReadyListeners.clear();
        }
        bfgLog.debug(TAG, "RAVE ready with id " + raveId);
        for (RaveReadyListener listener : waiting)
        {
            listener.onComplete(raveId);
        }
        if (raveId != null && !raveId.equals(previous))
        {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(RAVE_ID_CHANGED_NOTIFICATION, raveId), 0);
        }
    }
}
