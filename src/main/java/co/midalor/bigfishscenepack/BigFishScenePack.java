package co.midalor.bigfishscenepack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.bigfishscenepack.widget.CustomEditProfilePictureWidget;
import co.midalor.bigfishscenepack.widget.MessagesBadgeWidgetBuilder;
import co.midalor.bigfishscenepack.widget.ModalWindowWidgetBuilder;
import co.midalor.bigfishscenepack.widget.SwitchWidgetBuilder;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveAuthenticationManager;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveAuthenticationManagerImpl;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provides helper methods and initialization logic for using Rave Social Scene Pack with Big Fish Game libraries.
 * <p>
 * To initialize the scene pack, call {@link #initializeScenePack(Context)}.
 */
public class BigFishScenePack {
    private static final String TAG = "BigFishScenePack";

    public static final String CONSTANT_SETTINGS_NEWSLETTER_NAME = "BigFishSettings.General.NewsletterName";
    public static final String CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS = "BigFishSettings.Android.PermissionReminderDays";
    public static final String CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED = "BigFishSettings.Android.GoogleLoginEnabled";

    private static final String DEFAULT_CONFIG_NAME = "config.json";
    
    public static final String BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE = "TelvaTor_Prompt3LastShownDate";

    public static final String BF_CAL_EVENT_PROMPT_1_OKAY = "Prompt1_Okay";
    public static final String BF_CAL_EVENT_PROMPT_1_NOTNOW = "Prompt1_NotNow";
    public static final String BF_CAL_EVENT_PROMPT_1_CANCEL = "Prompt1_Cancel";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT = "Request1_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY = "Request1_Deny";

    public static final String BF_CAL_EVENT_PROMPT_2_OKAY = "Prompt2_Okay";
    public static final String BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN = "Prompt2_DontShowAgain";
    public static final String BF_CAL_EVENT_PROMPT_2_CANCEL = "Prompt2_Cancel";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT = "Request2_Grant";
    public static final String BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY = "Request2_Deny";

    public static final String BF_CAL_EVENT_PROMPT_3_OKAY = "Prompt3_Okay";
    public static final String BF_CAL_EVENT_PROMPT_3_EXPLAIN = "Prompt3_Explain";
    public static final String BF_CAL_EVENT_PROMPT_3_CANCEL = "Prompt3_Cancel";

    /**
     * Initializes Scene Pack with a custom configuration file.
     *
     * @param applicationContext The Android app context.
     * @param inputStream        An open InputStream to your custom config file, or null to use the default config asset
     * @param completeListener   A {@link RaveCompletionListener} called after the Rave SDK has been initialized.
     */
    public static void initializeScenePackWithConfig(
            final Context applicationContext,
            InputStream inputStream,
            final RaveCompletionListener completeListener) {

        // A null stream falls back to the bundled config asset; if that cannot be opened the
        // stream stays null and Rave is initialized with it anyway.
        if (inputStream == null) {
            try {
                inputStream = applicationContext.getAssets().open(DEFAULT_CONFIG_NAME, AssetManager.ACCESS_BUFFER);
            } catch (IOException e) {
                // Ignored; initialization continues without a config stream.
            }
        }

        // Set XML Scene parameters prior to initializing the scene pack
        XMLSceneUtils.textViewMode = XMLSceneUtils.TextViewMode.NOPADDING;
        XMLSceneUtils.scaleMode = XMLSceneUtils.ScaleMode.FIXED;

        // Register the custom widget tags before initializing Scene Pack
        registerCustomXMLTags(applicationContext);

        // The plugins and policies below are registered on the manager before Rave starts
        if (MidaLor.authenticationManager == null) {
            MidaLor.authenticationManager = new RaveAuthenticationManagerImpl(applicationContext);
        }

        // Call methods to Register any Rave Connect plugins
        registerConnectPlugins();

        // Initialize progress dialog
        BigFishProgressDialog.initializeProgressDialog(applicationContext);

        // Run the pre-caching asynchronously
        PreCacheResourcesTask preCacheResourcesTask = new PreCacheResourcesTask(applicationContext);
        // Pre-caching runs on a background thread and is not awaited, so initialization can finish
        // before the assets are cached.
        preCacheResourcesTask.execute();

        // Set the default Token Import Policy
        MidaLor.authenticationManager.setDefaultTokenImportPolicy(new RaveAuthenticationManager.RaveTokenImportPolicy() {
            @Override
            public void performPostImportAction(final String keyName, final RaveCompletionListener importCompleteHandler) {
                if (MidaLor.isAuthenticated()) {
                    // An already signed-in user gets the imported token connected to the account;
                    // otherwise it only starts a friend sync, and only for types listed in
                    // AutoSyncFriends; other keys complete the import handler directly.
                    RaveAuthentication.connectTo(keyName, null, importCompleteHandler);
                } else {
                    List<String> typesImportedFriends = RaveSettings.getAsList(RaveSettings.General.AutoSyncFriends);
                    if (typesImportedFriends.contains(keyName)) {
                        MidaLor.contactsManager.startFriendSyncFor(keyName, importCompleteHandler);
                    } else if (importCompleteHandler != null) {
                        importCompleteHandler.onComplete(null);
                    }
                }
            }

            @Override
            public boolean shouldImportToken(String keyName) {
                // Every offered token is accepted; the policy decides only what happens after the
                // import.
                return true;
            }
        });

        // Call MidaLor.initializeRaveWithConfig to setup the APIs
        MidaLor.initializeRaveWithConfig(applicationContext, inputStream, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException raveException) {
                if (null == raveException) {
                    // The disconnect policy and user observer are installed only after a
                    // successful init; on failure the listener still gets the exception.
                    MidaLor.authenticationManager.setDefaultDisconnectPolicy(new RaveAuthenticationManager.RaveDisconnectPolicy() {
                        public void onDisconnect(String keyName, RaveAuthenticationManager.RaveDisconnectResolutionCallback callback) {
                            List<String> connectedTypes = getConnectedTypes();
                            // Disconnecting the only linked account would leave the user with
                            // nothing to sign back in with; without an email the disconnect is
                            // refused, and with one the user is logged out instead.
                            if (connectedTypes.size() == 1 && connectedTypes.contains(keyName)) {
                                if (MidaLor.getCurrentUser().getEmail() == null) {
                                    SceneContextView sceneContextView = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
                                    boolean modalSceneHandledException = false;
                                    if (sceneContextView != null) {
                                        RaveSceneContext sceneContext = sceneContextView.getSceneContext();
                                        // A modal scene shows the error inside itself; a plain
                                        // AlertDialog on the current activity is only the
                                        // fallback when no such scene is on top.
                                        if (sceneContext instanceof ModalWindowScene) {
                                            ((ModalWindowScene) sceneContext).showErrorAlertDialog("RSDisconnectNoEmail");
                                            modalSceneHandledException = true;
                                        }
                                    }
                                    if (!modalSceneHandledException) {

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MidaLor.getManager().getCurrentActivity());
                                        builder.setMessage(RaveAssetsContext.getInstance().getString(applicationContext, "RSDisconnectNoEmail"));
                                        builder.setPositiveButton(RaveAssetsContext.getInstance().getString(applicationContext, "Ok"),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }
                                    // Both branches of the single-account case answer false, so
                                    // the disconnect itself never goes through there; the callback
                                    // must still be called so the manager is not left waiting.
                                    callback.finishDisconnectHandling(false, null);

                                } else {
                                    MidaLor.logOut();
                                    callback.finishDisconnectHandling(false, null);
                                }
                            } else {
                                // The disconnect is allowed only while at least one type is still
                                // connected; with an empty list it is refused.
                                callback.finishDisconnectHandling(connectedTypes.size() > 0, null);
                            }
                        }
                    });

                    MidaLor.usersManager.addCurrentUserObserver(new RaveUsersManager.RaveCurrentUserObserver() {
                        @Override
                        public void userChanged(Collection<String> collection) {
                            // Only a change that includes accountState is acted on; other user
                            // field updates and a null collection are ignored.
                            if (collection != null && collection.contains("accountState")) {
                                if (MidaLor.getCurrentUser().getAccountState() == RaveUser.RaveUserState.AUTHENTICATED) {
                                    // Once authenticated, connect every plugin that holds an access token
                                    // but is not yet marked as ready.
                                    Collection<RaveConnectPlugin> connectPlugins = MidaLor.authenticationManager.getConnectPlugins();
                                    for (final RaveConnectPlugin plugin : connectPlugins) {
                                        // The BigFish plugin is left out of this automatic
                                        // reconnect; only other plugins that hold an access token
                                        // but are not ready are connected.
                                        if (!plugin.getKeyName().equals("BigFish")) {
                                            if (plugin.getCurrentToken(RaveConnectPlugin.RaveTokenType.ACCESS) != null && !plugin.getLastKnownReadiness()) {
                                                MidaLor.authenticationManager.connectTo(plugin.getKeyName(), null, new RaveCompletionListener() {
                                                    @Override
                                                    public void onComplete(RaveException raveException) {
                                                        RaveLog.e(TAG, "Done attempting to connect " + plugin.getDisplayName() + " ex: " + raveException);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    RaveLog.w(TAG, "Rave Social is not initialized.  Can not complete BigFishConnect initialization");
                }

                // The caller's listener runs on both success and failure and receives the same
                // exception, or null.
                if (completeListener != null) {
                    completeListener.onComplete(raveException);
                }
            }
        });
    }

    /**
     * This method initializes Scene Pack using the default configuration file.
     * <p>
     * This method calls {@link #initializeScenePackWithConfig(Context, InputStream, RaveCompletionListener)} with a null stream and no listener.
     *
     * @param applicationContext the application's context
     */
    public static void initializeScenePack(final Context applicationContext) {
        BigFishScenePack.initializeScenePackWithConfig(applicationContext, null, null);
    }

    /**
     * This method initializes Scene Pack using the default configuration file.
     * <p>
     * This method calls {@link #initializeScenePackWithConfig(Context, InputStream, RaveCompletionListener)} with a null stream.
     *
     * @param applicationContext the application's context
     * @param completeListener a {@link RaveCompletionListener} to be used after the initialization of the Scene Pack SDK.
     */
    public static void initializeScenePack(final Context applicationContext, final RaveCompletionListener completeListener) {
        BigFishScenePack.initializeScenePackWithConfig(applicationContext, null, completeListener);
    }

    /**
     * This method returns a {@link Boolean} value indicating if Scene Pack has been successfully initialized.
     *
     * @return true if Rave Social has been initialized, false otherwise.
     */
    public static boolean isScenePackInitialized() {
        return bfgRave.sharedInstance().isRaveInitialized();
    }

    static {
        RaveSettings.addSetting(CONSTANT_SETTINGS_NEWSLETTER_NAME, null,
                new RaveSettings.RaveSetting(
                        RaveSettings.SettingType.STRING,
                        false,
                        "FREE TO PLAY NEWSLETTER"
                )
        );

        RaveSettings.addSetting(CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS, null,
                new RaveSettings.RaveSetting(
                        RaveSettings.SettingType.INTEGER,
                        false,
                        "30"
                )
        );

        RaveSettings.addSetting(CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED, null,
                new RaveSettings.RaveSetting(
                        RaveSettings.SettingType.BOOLEAN,
                        false,
                        "false"
                )
        );
    }

    protected static void registerCustomXMLTags(Context applicationContext) {
        // Register custom view tags.
        MidaLor.addCustomViewBuilder("modal-window-widget", ModalWindowWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("messages-badge-widget", MessagesBadgeWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("progress-widget", BigFishProgressDialog.Builder.class);
        MidaLor.addCustomViewBuilder("custom-edit-profile-picture-widget", CustomEditProfilePictureWidget.class);
        MidaLor.addCustomViewBuilder("switch", SwitchWidgetBuilder.class);
    }

    private static void registerConnectPlugins() {
        MidaLor.authenticationManager.registerConnectPlugin("Phonebook");
        MidaLor.authenticationManager.registerConnectPlugin(new BFIDConnectPlugin());

        // We will only try to register the Rave Facebook Connect plugin if the Rave Facebook library is present.
        if (theRaveFacebookLibraryIsPresent()) {
            MidaLor.authenticationManager.registerConnectPlugin("Facebook");
        }

        // Google needs both the Play services class and the config flag; either missing leaves the
        // plugin unregistered.
        if (theRaveGoogleLibraryIsPresent() && googleIsEnabledInRaveSettings()) {
            MidaLor.authenticationManager.registerConnectPlugin("Google");
        }
    }

    /**
     * This method is used to guard the Google plugin registration so that it is only attempted if the Google library is
     * present
     *
     * @return boolean indicating if the Google library has been added to the project.
     */
    private static boolean theRaveGoogleLibraryIsPresent() {
        try {
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            // NoClassDefFoundError is caught as well, for a class that is found but whose
            // dependencies fail to load.
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    private static boolean googleIsEnabledInRaveSettings() {
        // Any failure, including a missing key whose null cannot unbox to Boolean, leaves the
        // result false, so Google login stays off by default.
        boolean result = false;
        try {
            Map<String, Object> stringObjectMap = Config.Companion.getInstance().getRaveConfigSettings();
            result = (Boolean) stringObjectMap.get(CONSTANT_SETTINGS_GOOGLE_LOGIN_ENABLED);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * This method is used to guard the Facebook plugin registration so that it is only attempted if the Facebook library is
     * present
     *
     * @return boolean indicating if the Facebook library has been added to the project.
     */
    private static boolean theRaveFacebookLibraryIsPresent() {
        try {
            Class.forName("com.facebook.FacebookSdk");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    public static String getDisplayNameFromEmail(String email) {
        String[] tokens = email.split("@");
        if (tokens.length > 1) {
            String displayName = tokens[0];
            int maxDisplayNameLength = 16;
            if (displayName.length() > maxDisplayNameLength) {
                return displayName.substring(0, maxDisplayNameLength);
            } else {
                return displayName;
            }
        } else {
            return null;
        }
    }

    /**
     * Opens a mail chooser with a localized subject and body naming the reported user; the body is
     * built as start text, user name, end text, joined by single spaces.
     */
    public static void reportUserPicture(Activity activity, String userName) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@studio.example", null));
        RaveAssetsContext raveAssetsContext = RaveAssetsContext.getInstance();
        intent.putExtra(Intent.EXTRA_SUBJECT, raveAssetsContext.getString(activity, "Inappropriate profile picture"));
        CharSequence bodyStartString = raveAssetsContext.getString(activity, "Hello, I'd like to report the user");
        CharSequence bodyEndString = raveAssetsContext.getString(activity, "for having an inappropriate profile picture.");
        intent.putExtra(Intent.EXTRA_TEXT, bodyStartString + " " + userName + " " + bodyEndString);
        activity.startActivity(Intent.createChooser(intent, raveAssetsContext.getString(activity, "Report abuse...")));
    }

    /**
     * An ID counts as connected only when it is neither null nor empty; a third-party ID is
     * reported as "BigFish".
     */
    private static List<String> getConnectedTypes() {
        List<String> connectedTypes = new ArrayList<String>();
        RaveUser user = MidaLor.getCurrentUser();
        if (!(user.getFacebookId() == null || "".equals(user.getFacebookId()))) {
            connectedTypes.add("Facebook");
        }

        if (!(user.getGoogleId() == null || "".equals(user.getGoogleId()))) {
            connectedTypes.add("Google");
        }

        if (!(user.getTwitterId() == null || "".equals(user.getTwitterId()))) {
            connectedTypes.add("Twitter");
        }

        if (!(user.getThirdPartyId() == null || "".equals(user.getThirdPartyId()))) {
            connectedTypes.add("BigFish");
        }
        return connectedTypes;
    }

    public interface BFCALEventListener {
        void onEvent(String event);
    }

    private static ArrayList<BFCALEventListener> sCalEventListeners = new ArrayList<>();

    /**
     * Listeners are kept in a plain list, so adding the same one twice delivers each event to it
     * twice.
     */
    public static void registerCALEventListener(BFCALEventListener listener) {
        sCalEventListeners.add(listener);
    }

    public static void unregisterCALEventListener(BFCALEventListener listener) {
        sCalEventListeners.remove(listener);
    }

    /**
     * A listener that throws is skipped so the rest still get the event; the exception is dropped
     * without logging.
     */
    private static void fireCALEvent(String eventName) {
        for (BFCALEventListener listener : sCalEventListeners) {
            try {
                listener.onEvent(eventName);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Shows the cross-app login prompt that fits the current state; any other state returns
     * without calling completionListener.
     */
    public static void checkCrossAppLogin(RaveCompletionListener completionListener) {
        Context activity = MidaLor.getManager().getCurrentActivity();
        RaveAuthenticationManager.RaveCALState state = RaveAuthentication.getCALState();

        CharSequence okString = RaveAssetsContext.getInstance().getString(activity, "Okay");

        // An opted-out user sees only the reminder dialog (prompt 3), and only after the reminder
        // days have passed; before that nothing is shown and completionListener is not called.
        if (state == RaveAuthenticationManager.RaveCALState.STATE_OPTED_OUT) {
            // The user opted out before; remind them once the reminder interval has passed.

            // We want to get the last day that a persuasive dialog was shown.
            long lastShownDate = PreferenceManager.getDefaultSharedPreferences(activity).getLong
                    (BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, 0);

            // How long should we wait before reminding them again?
            int daysToWait = RaveSettings.getAsInteger(CONSTANT_SETTINGS_PERMISSION_REMINDER_DAYS);
            // The 24L makes the multiply run in long, so large day counts do not overflow int; 30
            // days gives 30 * 86,400,000 = 2,592,000,000 ms, which is past the int range.
            long timeToWait = daysToWait * 24L * 60L * 60L * 1000L; // Days to hours to minutes to seconds to milliseconds

            // Pad the last date with the amount of time to wait since the last shown date.
            lastShownDate = lastShownDate + timeToWait;

            // Now we're gonna compare to the current time.
            long currentDate = new Date().getTime();

            // Is current time past that attempted dialog box time?
            if (currentDate > lastShownDate) {
                // They did opt out of the permission.  Looks like the time has elapsed to remind them about it.
                CharSequence reminderText = RaveAssetsContext.getInstance().getString(activity, "BFPermissionDeniedExplanation");
                CharSequence learnMoreText = RaveAssetsContext.getInstance().getString(activity, "Learn more");
                new AlertDialog.Builder(activity)
                        .setMessage(reminderText)
                        .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                fireCALEvent(BF_CAL_EVENT_PROMPT_3_OKAY);
                                if (completionListener != null) {
                                    completionListener.onComplete(null);
                                }
                            }
                        }).setNegativeButton(learnMoreText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        fireCALEvent(BF_CAL_EVENT_PROMPT_3_EXPLAIN);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.studio.example/app/answers/detail/a_id/2369"));
                        activity.startActivity(browserIntent);
                        if (completionListener != null) {
                            completionListener.onComplete(null);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        fireCALEvent(BF_CAL_EVENT_PROMPT_3_CANCEL);
                        if (completionListener != null) {
                            completionListener.onComplete(null);
                        }
                    }
                }).show();

                // Lets update our date
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putLong(BF_SHARED_PREF_PROMPT_3_LAST_SHOWN_DATE, currentDate)
                        .apply();
            }
        } else if (state == RaveAuthenticationManager.RaveCALState.STATE_NONE ||
                state == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
            // Prompt #1 asks for permission (OK / NOT NOW / cancel).
            // If the permission is still denied, prompt #2 offers another try or opting out
            // (OK / DONT SHOW AGAIN / cancel).

            CharSequence firstText = RaveAssetsContext.getInstance().getString(activity, "BFPermissionPrompt1");
            CharSequence notNow = RaveAssetsContext.getInstance().getString(activity, "Not right now");

            new AlertDialog.Builder(activity)
                    .setMessage(firstText)
                    .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            fireCALEvent(BF_CAL_EVENT_PROMPT_1_OKAY);
                            RaveAuthentication.checkCrossAppLogin(new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException raveException) {
                                    BigFishScenePackUtils bigFishScenePackUtils = BigFishScenePackUtils.getInstance();
                                    // With no network the flow stops here and hands the exception
                                    // on, without firing a grant or deny event.
                                    if (bigFishScenePackUtils.isNoNetworkRaveException(raveException)) {
                                        if (completionListener != null) {
                                            completionListener.onComplete(raveException);
                                        }
                                        return;
                                    }

                                    // The state is read again after the request; still having no
                                    // permission means the user denied, which leads to prompt 2.
                                    if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                                        fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_DENY);
                                        CharSequence secondText = RaveAssetsContext.getInstance().getString(activity, "BFPermissionPrompt2");
                                        CharSequence dontShow = RaveAssetsContext.getInstance().getString(activity, "BFDontShowAgain");
                                        new AlertDialog.Builder(activity)
                                                .setMessage(secondText)
                                                .setPositiveButton(okString, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        fireCALEvent(BF_CAL_EVENT_PROMPT_2_OKAY);
                                                        RaveAuthentication.checkCrossAppLogin(new RaveCompletionListener() {
                                                            @Override
                                                            public void onComplete(RaveException raveException) {
                                                                BigFishScenePackUtils bigFishScenePackUtils = BigFishScenePackUtils.getInstance();
                                                                if (bigFishScenePackUtils.isNoNetworkRaveException(raveException)) {
                                                                    if (completionListener != null) {
                                                                        completionListener.onComplete(raveException);
                                                                    }
                                                                    return;
                                                                }

                                                                if (RaveAuthentication.getCALState() == RaveAuthenticationManager.RaveCALState.STATE_NO_PERMISSION) {
                                                                    fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_DENY);
                                                                    // Denying a second time opts the user out, which
                                                                    // moves later checks to the reminder branch.
                                                                    RaveAuthentication.setCALOptOut(true);
                                                                }
                                                                else {
                                                                    fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_2_GRANT);
                                                                }

                                                                if (completionListener != null) {
                                                                    completionListener.onComplete(null);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }).setNegativeButton(dontShow, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                fireCALEvent(BF_CAL_EVENT_PROMPT_2_DONTSHOWAGAIN);
                                                // Opting out here also sends later checks to the
                                                // reminder branch instead of prompting again.
                                                RaveAuthentication.setCALOptOut(true);
                                                if (completionListener != null) {
                                                    completionListener.onComplete(null);
                                                }
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                fireCALEvent(BF_CAL_EVENT_PROMPT_2_CANCEL);
                                                if (completionListener != null) {
                                                    completionListener.onComplete(null);
                                                }
                                            }
                                        }).show();
                                    } else {
                                        fireCALEvent(BF_CAL_EVENT_PERMISSION_REQUEST_1_GRANT);
                                        if (completionListener != null) {
                                            completionListener.onComplete(null);
                                        }
                                    }
                                }
                            });
                        }
                    }).setNegativeButton(notNow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    fireCALEvent(BF_CAL_EVENT_PROMPT_1_NOTNOW);
                    if (completionListener != null) {
                        completionListener.onComplete(null);
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    fireCALEvent(BF_CAL_EVENT_PROMPT_1_CANCEL);
                    if (completionListener != null) {
                        completionListener.onComplete(null);
                    }
                }
            }).show();
        }
    }

    /**
     * Loads each scene's XML, CSS and images once in the background so the first display does not
     * wait for them; results are dropped, so this only fills the cache.
     */
    private static class PreCacheResourcesTask extends AsyncTask<Void, Void, Void> {

        private final Context mActivityContext;
        private final RaveAssetsContext mRaveContext;

        PreCacheResourcesTask(Context activityContext) {
            mActivityContext = activityContext;
            mRaveContext = RaveAssetsContext.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A null context or Rave context is logged and the task ends without caching anything.
            if (mActivityContext == null) {
                bfgLog.e(TAG, "Unable to pre-cache resources. Activity context cannot be null");
            } else if (mRaveContext == null) {
                bfgLog.e(TAG, "Unable to pre-cache resources. Rave context cannot be null");
            } else {
                    mRaveContext.getXmlScene(mActivityContext, "ModalWindowWidget.xml");
                    mRaveContext.getCss(mActivityContext, "ModalWindowWidget.css");
                    mRaveContext.getImage(mActivityContext, "Images/portrait-input-error");
                    mRaveContext.getImage(mActivityContext, "Images/portrait-input-focus");
                    mRaveContext.getImage(mActivityContext, "Images/portrait-input-empty");
                    mRaveContext.getImage(mActivityContext, "Images/landscape-input-error");
                    mRaveContext.getImage(mActivityContext, "Images/landscape-input-focus");
                    mRaveContext.getImage(mActivityContext, "Images/landscape-input-empty");
                    mRaveContext.getImage(mActivityContext, "Images/universal-auth-errormsg-1line");
                    mRaveContext.getImage(mActivityContext, "Images/universal-auth-errormsg-2line");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-form-clear-input.png");

                    mRaveContext.getXmlScene(mActivityContext, "AccountInfoScene.xml");
                    mRaveContext.getCss(mActivityContext, "AccountScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/universal-avatar-default");
                    mRaveContext.getImage(mActivityContext, "Images/universal-bg-upload");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-green.png");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-red-compact.png");

                    mRaveContext.getXmlScene(mActivityContext, "AuthHomeScene.xml");
                    mRaveContext.getCss(mActivityContext, "AuthHomeScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-authhome@3x.webp");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close-white");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-facebook.png");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-google.png");
                    mRaveContext.getImage(mActivityContext, "Images/divider_line");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-register.png");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-green.png");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-authhome@3x.webp");

                    mRaveContext.getXmlScene(mActivityContext, "ForgotPasswordScene.xml");
                    mRaveContext.getCss(mActivityContext, "ForgotPasswordScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-back");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-blue-big@2x.png");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-emailsent@3x.webp");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-emailsent@3x.webp");

                    mRaveContext.getXmlScene(mActivityContext, "LoginScene.xml");
                    mRaveContext.getCss(mActivityContext, "LoginScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-green-big@2x.png");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-blue-big@2x.png");

                    mRaveContext.getXmlScene(mActivityContext, "NewsletterCompletionScene.xml");
                    mRaveContext.getCss(mActivityContext, "NewsletterCompletionScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-universal-newsletter-subscribed@3x.webp");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-blue");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-nav-close-newsletter");
                    mRaveContext.getImage(mActivityContext, "Images/universal-bg-newsletter-medium@2x.webp");
                    mRaveContext.getImage(mActivityContext, "Images/universal-bg-newsletter-medium@3x.webp");

                    mRaveContext.getXmlScene(mActivityContext, "NewsletterScene.xml");
                    mRaveContext.getCss(mActivityContext, "NewsletterScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait-newsletter-signup@3x.webp");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/landscape-button-green-big");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-input-caret@2x.png");
                    mRaveContext.getImage(mActivityContext, "Images/universal-checkbox-empty@2x.png");
                    mRaveContext.getImage(mActivityContext, "Images/universal-checkbox-checked@2x.png");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape-newsletter-signup@3x.webp");

                    mRaveContext.getXmlScene(mActivityContext, "ProgressWidget.xml");
                    mRaveContext.getCss(mActivityContext, "ProgressWidget.css");
                    mRaveContext.getImage(mActivityContext, "Images/background.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_1.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_2.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_3.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_4.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_5.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_6.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_7.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_8.png");
                    mRaveContext.getImage(mActivityContext, "Images/Spinner/progress_9.png");
                    mRaveContext.getImage(mActivityContext, "clear.png");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/ok_button.png");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/ok_button_pressed.png");

                    mRaveContext.getXmlScene(mActivityContext, "SignOutScene.xml");
                    mRaveContext.getCss(mActivityContext, "SignOutScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-grey-big.png");

                    mRaveContext.getXmlScene(mActivityContext, "SignUpEmailScene.xml");
                    mRaveContext.getCss(mActivityContext, "SignUpEmailScene.css");
                    mRaveContext.getXmlScene(mActivityContext, "NewsletterScene.xml");
                    mRaveContext.getCss(mActivityContext, "NewsletterScene.css");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-blue-big@2x.png");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-portrait@3x.webp");
                    mRaveContext.getImage(mActivityContext, "Images/bgonly-landscape@3x.webp");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/portrait-button-facebook@2x.png");
                    mRaveContext.getImage(mActivityContext, "Images/Buttons/universal-button-grey-compact.png");

                    mRaveContext.getXmlScene(mActivityContext, "YearPickerScene.xml");
                }

            return null;
        }
    }
}
