package co.midalor.sdk.ui;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

/**
 * A controller for Friend Find Actions in a specific connect provider.
 * 
 */

public class RaveConnectFriendsController extends RaveConnectController
        implements RaveConnectController.RaveConnectStateObserver {

    private static final String TAG = "RaveConnectFriendsController";

    public static enum RaveFindFriendsState {
        FIND_FRIENDS_STATE_NOT_DOWNLOADED,
        FIND_FRIENDS_STATE_DOWNLOADING,
        FIND_FRIENDS_STATE_DOWNLOADED
    }

    /**
     * Friends observer for RaveConnectController
     * 
     */
    public interface RaveConnectFriendsStateObserver {
        public void onFindFriendsStateChanged(RaveFindFriendsState state);
    }

    private RaveConnectFriendsStateObserver friendsObserver;
    private boolean downloaded = false;

    /**
     * Constructor
     * 
     * Create a friends controller for a specific connect provider account
     * 
     * @param providerPluginKey create a Friends Controller for this registered connect provider
     */
    public RaveConnectFriendsController(String providerPluginKey) {
        super(providerPluginKey);
        // The controller observes its own connect state and maps it to friend download states.
        setObserver(this);
    }

    @Override
    public void onConnectStateChanged(ConnectState state) {
        if (state == ConnectState.CONNECT_STATE_DISABLED) {
            // Disabled is sticky here; nothing in this class clears it.
            disabled = true;
        }

        if (friendsObserver == null) {
            return;
        }
        if (state == ConnectState.CONNECT_STATE_CONNECTING) {
            friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADING);
        } else if (state == ConnectState.CONNECT_STATE_CONNECTED) {
            // Connecting starts a sync only when none is enabled yet; an already enabled sync is
            // reported as downloaded.
            if (!MidaLor.contactsManager.isFriendSyncEnabled(pluginKeyName)) {
                syncFriends();
            } else {
                MidaLor.getProgress().dismiss();
                downloaded = true;
                friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
            }
        } else if (state == ConnectState.CONNECT_STATE_DISCONNECTED) {
            downloaded = false;
            // Disconnecting always clears the downloaded flag, even with no friends observer set.
            removeFriendsFromProvider();
        }
    }

    /**
     * Retrieve the downloaded state of this provider account's friends
     * 
     * @return downloaded state
     */
    public boolean getDownloaded() {
        return downloaded;
    }

    /**
     * Set the observer for the friend download state
     * 
     * Sets the friends controller's observer and updates the immediate state of friends if connected
     * 
     * @param friendsObserver register this observer
     */
    public void setFriendsObserver(RaveConnectFriendsStateObserver friendsObserver) {
        this.friendsObserver = friendsObserver;
        if (this.friendsObserver == null) {
            return;
        }

        //Without a registered connect plugin for this provider the controller is disabled
        if(MidaLor.authenticationManager.getConnectPlugin(pluginKeyName) == null) {
            // Without a connect plugin the observer gets NOT_DOWNLOADED and the controller is
            // disabled.
            disabled = true;
            this.friendsObserver
                    .onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
            return;
        }

        if (MidaLor.contactsManager.isFriendSyncEnabled(pluginKeyName)) {
            downloaded = true;
            this.friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
        } else {
            downloaded = false;
            this.friendsObserver
                    .onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
        }

        // The state reported above comes from sync settings only; autoUpdate then refreshes the
        // real connect state.
        if (autoUpdate) {
            updateConnectState();
        }
    }

    /**
     * Removes friends from provider
     */
    public void removeFriendsFromProvider() {
        downloaded = false;

        if (friendsObserver == null) {
            return;
        }
        // Without an observer only the flag is reset; the provider sync is not stopped.
        MidaLor.contactsManager.stopFriendSyncFor(pluginKeyName);
        friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
    }

    /**
     * Sync the friends in the background
     * 
     */
    public void syncFriends() {
        // The callback dereferences friendsObserver without a null check, so an observer must be
        // set before syncing.
        MidaLor.contactsManager.startFriendSyncFor(pluginKeyName, new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException error) {
                MidaLor.getProgress().dismiss();

                if(error != null)
                {
                    downloaded = false;

                    friendsObserver
                            .onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_NOT_DOWNLOADED);
                }
                else
                {
                    downloaded = true;

                    friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADED);
                }
            }
        });
    }

    /**
     * Get the friends in this provider if needed
     * 
     * If not already downloading friends and not disabled, and not already downloaded friends,
     * will attempt to either connect and download friends, or sync friends if already connected
     */
    public void attemptGetFriends() {

        if (disabled) {
            return;
        }

        if (downloaded) {
            return;
        }

        // Authenticated but not ready means connect first; the connected callback then starts the
        // sync.
        if (MidaLor.isAuthenticated() && MidaLor.authenticationManager.lastKnownReadinessOf(pluginKeyName) == false) {
            attemptConnect();
        }

        else {
            if (friendsObserver == null) {
                return;
            }
            friendsObserver.onFindFriendsStateChanged(RaveFindFriendsState.FIND_FRIENDS_STATE_DOWNLOADING);

            syncFriends();
        }

    }

    /**
     * Forgets the stored friends in this provider if needed
     */
    public void attemptForgetFriends() {

        if (disabled) {
            return;
        }

        if (downloaded == false) {
            return;
        }

        // Authenticated users go through disconnect, whose callback removes the friends; otherwise
        // removal is immediate.
        if (MidaLor.isAuthenticated()) {
            attemptDisconnect();
        }

        else {
            removeFriendsFromProvider();
        }

    }
}
