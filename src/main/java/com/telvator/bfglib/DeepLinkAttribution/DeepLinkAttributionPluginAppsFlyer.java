/*
 * Connects the app to the AppsFlyer SDK for attribution, deep links and event tracking, gated by
 * config and by the user's THIRDPARTYTARGETEDADVERTISING policy choice. initialize configures the
 * SDK and subscribes to policy, Rave and purchase notifications. Tracking only starts once a
 * customer user ID exists, built from the Rave ID and bfgUDID or supplied through
 * overrideCustomerID, and once a parent view controller exists. Events logged before that wait in
 * mPendingMessages and are flushed by the next logAnalytic after start. SDK attribution callbacks
 * are reduced to one deep link string plus parameters and passed to bfgDeepLinkTracker on the UI
 * thread, while purchase notifications fill purchase fields piece by piece until a purchase event
 * can be sent.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.Plugins.IPlugin;
import com.telvator.bfglib.UDIDManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.Purchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.config.AppsflyerConfigChangeListener;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as plugin, deep link attribution plugin and AppsFlyer config change listener at once;
 * initialize registers this instance for config changes even when it returns false.
 */
public class DeepLinkAttributionPluginAppsFlyer implements IPlugin, IDeepLinkAttributionPlugin, AppsflyerConfigChangeListener
{
    public static final String VENDOR_NAME = "AppsFlyer";

    private static final String TAG = "DeepLinkAttributionPluginAppsFlyer";

    /**
     * Delay before the timer calls updateCustomerUserId(true), which stops skipping the default
     * Rave ID so tracking can begin without a real one; 3000 ms is 3 seconds.
     */
    private static final long RAVE_ID_TIMEOUT_MS = 3000L;
    /**
     * bfgSettings key written after the first successful start request; while it is absent, each
     * new instance starts with mDontAnonymizeUntilAppsFlyerInstallEventProcessed set to true.
     */
    private static final String SETTING_APPSFLYER_INSTALL_WAS_TRACKED = "APPSFLYER_INSTALL_WAS_TRACKED";

    // For use with mGdprAcceptanceState
    private static final int GDPR_PENDING = 0;
    private static final int GDPR_DECLINED = 1;
    private static final int GDPR_ACCEPTED = 2;

    /**
     * Keys read from attribution maps: link holds the opened URL, while af_dp and deep_link_value
     * are treated as interchangeable deep link values (see duplicateDeeplinkData).
     */
    private static final String AF_LINK_KEY = "link";
    private static final String AF_DP_KEY =  "af_dp";
    private static final String AF_DP_KEY_SECONDARY =  "deep_link_value";

    /**
     * Null until updateCustomerUserId or overrideCustomerID sets it, and
     * startTrackingIfNotYetStarted will not start while it is null; volatile because it is read
     * and written outside the synchronized methods.
     */
    private volatile String mCustomerUserId = null;
    /**
     * Created once by startRaveIdTimeout, then cancelled and cleared by stopRaveIdTimeout when
     * tracking starts.
     */
    private Timer mRaveTimeoutTimer = null;

    /**
     * True on a fresh install until the first start request succeeds; while true,
     * anonymizeTrackingBasedOnGdprAcceptance never anonymizes, whatever the GDPR state.
     */
    private volatile boolean mDontAnonymizeUntilAppsFlyerInstallEventProcessed = !wasAppsFlyerInstallEventTracked();
    /**
     * Read and written only through the synchronized trackingHasStarted and setTrackingHasStarted;
     * set once and never reset.
     */
    private boolean mTrackingHasStarted = false;
    /**
     * FIFO of event name and extras pairs logged before start, filled by queueTrackingEvent and
     * drained by sendQueuedTrackingEvents.
     */
    private final Queue<Pair<String, Map<String, Object>>> mPendingMessages = new LinkedList<>();
    /**
     * Purchase fields are filled by separate notifications in any order;
     * trackPurchaseWhenAllInfoAvailable sends once enough are set and then clears every one
     * through prepareForNewPurchase.
     */
    private String mPurchaseProductId = null;
    private String mPurchaseCurrency = null;
    private String mPurchaseGooglePrice = null;
    private Double mPurchaseAmazonPrice = null;
    private String mPurchaseGoogleTransactionId = null;
    private String mPurchaseAmazonTransactionId = null;
    /**
     * attributionInit may set accepted straight away, and onPoliciesCompleted sets accepted or
     * declined; only accepted lets trackPurchase send and keeps tracking unanonymized after the
     * install event.
     */
    private volatile int mGdprAcceptanceState = GDPR_PENDING;

    /**
     * Added in attributionInit; only onPoliciesCompleted acts.
     */
    private bfgPolicyListener gdprPolicyListener = new bfgPolicyListener()
    {
        @Override
        public void willShowPolicies()
        {
            // not needed
        }

        @Override
        public void onPoliciesCompleted()
        {
            // The choice is re-read on every completion, so a user who later declines moves the
            // state from accepted to declined.
            mGdprAcceptanceState = bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING") ? GDPR_ACCEPTED : GDPR_DECLINED;
            bfgLog.debug(TAG, String.format("GDPR completed with acceptance=%d (0:Pending, 1:Declined, 2:Accepted)", mGdprAcceptanceState));
            anonymizeTrackingBasedOnGdprAcceptance();

            // Anonymization is re-applied first; the start attempt still needs a customer user ID
            // and just logs and returns if none exists yet.
            startTrackingIfNotYetStarted();
        }
    };

    @Override
    public String getPluginName()
    {
        return VENDOR_NAME;
    }

    @Override
    public boolean isEnabled()
    {
        // Read from config on every call, so the anonymize helpers also skip the SDK if config
        // disables AppsFlyer later.
        return Config.Companion.getInstance().getAppsFlyerConfig().isEnabled();
    }

    @Override
    public void onSettingsChanged()
    {
        // Before start, the anonymization choice is applied inside startTrackingIfNotYetStarted
        // instead, so nothing is done here.
        if (trackingHasStarted())
        {
            anonymizeTrackingBasedOnGdprAcceptance();
        }
    }

    @Override
    public boolean initialize(Context context)
    {
        if (!isEnabled())
        {
            // When disabled, the SDK is never initialised and no policy, Rave or purchase
            // listeners are added.
            bfgLog.debug(TAG, "AppsFlyer was not enabled (see appsflyer.is_enabled in bfg_config.json)");

            Config.Companion.getInstance().setAppsFlyerConfigChangeListener(this);
            return false;
        }
        bfgLog.debug(TAG, "Initializing DeepLinkAttributionPluginAppsFlyer");

        // The list comes from config; an empty list registers nothing.
        registerClickDomains();

        // init only configures the SDK with the dev key and conversion listener; sending begins
        // later when startTrackingIfNotYetStarted calls start.
        AppsFlyerLib.getInstance().init(GetDevKey(), getConversionListener(), context);
        attributionInit(context);
        AppsFlyerLib.getInstance().setDebugLog(false);

        Config.Companion.getInstance().setAppsFlyerConfigChangeListener(this);
        return true;
    }

    private void registerClickDomains()
    {
        List<String> clickDomains = Config.Companion.getInstance().getAppsFlyerConfig().getClickDomains();

        if (!clickDomains.isEmpty())
        {
            String[] clickDomainsList = clickDomains.toArray(new String[0]);
            bfgLog.debug(TAG, "Registering click domains: " + clickDomains.toString());
            AppsFlyerLib.getInstance().setResolveDeepLinkURLs(clickDomainsList);
        }
    }

    @Override
    public void trackPurchase(double amount, String currency, String productId, String purchaseId)
    {
        // Purchases are dropped, not queued, unless the policy was accepted; both pending and
        // declined return here.
        if (mGdprAcceptanceState != GDPR_ACCEPTED)
        {
            return;
        }

        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The amount goes out as its string form, e.g. 4.99 becomes "4.99", and purchaseId is put
        // under af_content_type.
        eventValue.put("af_revenue", String.valueOf(amount));
        eventValue.put("af_currency", currency);
        eventValue.put("af_content_id", productId);
        eventValue.put("af_content_type", purchaseId);

        // Routed through logAnalytic, so a purchase logged before start is queued like any other
        // event.
        logAnalytic("af_purchase", eventValue);
        bfgLog.debug(TAG, String.format(Locale.US, "TrackPurchase: EventValue=%s", eventValue));
    }

    @Override
    public void logAnalytic(String eventType)
    {
        logAnalytic(eventType, new HashMap<String, Object>());
    }

    @Override
    public void logAnalytic(String eventType, Map<String, Object> extras)
    {
        // A null name or null extras returns without logging or queuing.
        if(!bfgAssert.isNotNull(eventType, "eventName cannot be null") || !bfgAssert.isNotNull(extras, "extras cannot be null"))
        {
            return;
        }

        bfgLog.debug(TAG, String.format(Locale.US, "LogAnalytic  eventType='%s', extras='%s'", eventType, extras));
        if (trackingHasStarted())
        {
            // Queued events are flushed first so they reach the SDK ahead of this one, keeping
            // their order.
            sendQueuedTrackingEvents();
            trackEvent(eventType, extras);
        }
        else
        {
            queueTrackingEvent(eventType, extras);
        }
    }

    @Override
    public String getVendorDeviceId(String vendorId)
    {
        if (bfgAssert.nullParameter(vendorId, "vendorName"))
        {
            return null;
        }

        // Only the AppsFlyer vendor name, in any case, returns the SDK's device ID; any other name
        // gives null.
        if (vendorId.equalsIgnoreCase(VENDOR_NAME))
        {
            return AppsFlyerLib.getInstance().getAppsFlyerUID(bfgManager.getBaseContext());
        }

        return null;
    }

    @Override
    public String getDeveloperKey(String vendorId)
    {
        if(bfgAssert.nullParameter(vendorId, "vendorName"))
        {
            return null;
        }

        if (vendorId.equalsIgnoreCase(VENDOR_NAME))
        {
            return GetDevKey();
        }

        return null;
    }

    @Override
    public void logDeepLink(String deepLink, Map<String, String> parameters, String error, int pluginID)
    {
        // An empty string is turned into null so the holder gets a single form for no link.
        if (bfgTextUtils.isEmpty(deepLink))
        {
            deepLink = null;
        }

        bfgLog.debug(TAG, String.format("Raising DeepLink event '%s', %s", deepLink, parameters));
        bfgDeepLinkHolder deepLinkHolder = new bfgDeepLinkHolder(deepLink, parameters, error, pluginID);
        bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(deepLinkHolder);
    }

    private AppsFlyerConversionListener getConversionListener()
    {
        // Each callback ends in logDeepLinkOnUiThread with provider 8, so the tracker gets
        // successes and failures alike.
        return new AppsFlyerConversionListener()
        {
            /* Called only when a Deep Link is opened */
            @Override
            public void onAppOpenAttribution(Map<String, String> result)
            {
                bfgLog.debug(TAG, "onAppOpenAttribution() called with: attributionData = [" + result + "]");

                // Runs before the keys are read, so a result holding only deep_link_value also has
                // af_dp, which is the key read below; the SDK's map is changed in place.
                duplicateDeeplinkData(result);

                String deepLink = result.get(AF_LINK_KEY);
                String isDefferedDeeplink = result.get(AF_DP_KEY);

                // If the deeplink value is blank, manually parse the link and check its af_dp parameter
                // (or deep_link_value as a fallback)
                boolean isEmptyDefferedDeeplink = bfgTextUtils.isEmpty(isDefferedDeeplink);
                boolean hasDeepLink = !bfgTextUtils.isEmpty(deepLink);
                // The URL itself is parsed only when af_dp is blank and a link exists: an http or
                // https link whose query has af_dp, or else deep_link_value, yields that value;
                // one with neither key yields null; a link of another scheme with neither key is
                // kept as is.
                if (isEmptyDefferedDeeplink && hasDeepLink)
                {
                    bfgLog.debug(TAG, String.format("deeplink value is empty, checking URL: %s for %s or %s value", deepLink, AF_DP_KEY, AF_DP_KEY_SECONDARY));
                    Uri uriResult = Uri.parse(deepLink);

                    // make sure we parse out any af_dp value from the uri if we can
                    String afDpKeyResult = uriResult.getQueryParameter(AF_DP_KEY);
                    if (!bfgTextUtils.isEmpty(afDpKeyResult))
                    {
                        isDefferedDeeplink = afDpKeyResult;
                    }
                    else
                    {
                        isDefferedDeeplink = uriResult.getQueryParameter(AF_DP_KEY_SECONDARY);
                    }

                    // Null only when both query keys are absent; a present but empty
                    // deep_link_value takes the else branch and becomes an empty link, which
                    // logDeepLink turns into null.
                    if (isDefferedDeeplink == null)
                    {
                        String scheme = uriResult.getScheme();
                        if (("http".equalsIgnoreCase(scheme)) || ("https".equalsIgnoreCase(scheme)))
                        {
                            deepLink = null;
                        }
                    }
                    else
                    {
                        deepLink = isDefferedDeeplink;
                    }
                }
                else
                {
                    // Reached when af_dp is non-blank or when both af_dp and link are blank, so
                    // the af_dp value, possibly null, replaces the raw link.
                    deepLink = isDefferedDeeplink;
                }

                // The whole result map, including keys added by duplicateDeeplinkData, goes along
                // as parameters.
                logDeepLinkOnUiThread(deepLink, result, null, 8);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData)
            {
                bfgLog.debug(TAG, "onConversionDataSuccess: " + conversionData);

                // Only first-launch conversion data is treated as a deferred deep link; on other
                // launches the data is only logged.
                Boolean isFirstLaunch = (Boolean)conversionData.get("is_first_launch");
                if ((isFirstLaunch != null) && isFirstLaunch)
                {
                    duplicateDeeplinkData(conversionData);

                    String deferredDeeplink = (String) conversionData.get(AF_DP_KEY);
                    bfgLog.debug(TAG, String.format("Possible deferred deeplink detected ('%s').  Passing deeplink to game to handle.", deferredDeeplink));
                    // Values are turned into strings because logDeepLink takes a String map;
                    // entries with null values are dropped.
                    Map<String, String> mappedConversionData = mapNewAppflyerConversionDataToOldFormat(conversionData);
                    logDeepLinkOnUiThread(deferredDeeplink, mappedConversionData, null, 8);
                }
            }

            @Override
            public void onConversionDataFail(String error)
            {
                bfgLog.debug(TAG, "onInstallConversionFailure: error getting conversion data: " + error);
                // Failures are still reported to the tracker, with no link or parameters and the
                // SDK's message as the error.
                logDeepLinkOnUiThread(null, null, error, 8);
            }

            @Override
            public void onAttributionFailure(String errorMessage)
            {
                bfgLog.debug(TAG, "onAttributionFailure : " + errorMessage);
                logDeepLinkOnUiThread(null, null, errorMessage, 8);
            }

            // Copies one key's value to the other when only one of them is present; a map with
            // both or neither is left alone, e.g. {af_dp=x} becomes {af_dp=x, deep_link_value=x}.
            // Generic so it serves both the String and Object maps the SDK delivers.
            private <T1, T2> void duplicateDeeplinkData(Map<T1, T2> map)
            {
                if (map.containsKey(AF_DP_KEY))
                {
                    T2 afDp = map.get(AF_DP_KEY);
                    if (!map.containsKey(AF_DP_KEY_SECONDARY))
                    {
                        bfgUtils.addKVPToMap(map, AF_DP_KEY_SECONDARY, afDp);
                    }
                }
                else if (map.containsKey(AF_DP_KEY_SECONDARY))
                {
                    T2 afDp = map.get(AF_DP_KEY_SECONDARY);
                    if (!map.containsKey(AF_DP_KEY))
                    {
                        bfgUtils.addKVPToMap(map, AF_DP_KEY, afDp);
                    }
                }
            }
        };
    }

    private void logDeepLinkOnUiThread(final String deepLink, final Map<String, String> logParameters, final String error, final int deepLinkProvider)
    {
        // The arguments are captured as finals and the tracker call is posted to the UI thread
        // rather than run on the callback's thread.
        bfgUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                logDeepLink(deepLink, logParameters, error, deepLinkProvider);
            }
        });
    }

    // Appsflyer delivers conversion data as a Map<String, Object> instead of the originally used Map<String, String>;
    // this alters the object values to string values for backwards compatibility
    Map<String, String> mapNewAppflyerConversionDataToOldFormat(Map<String, Object> conversionData)
    {
        // Example: {is_first_launch=true, af_dp=null, campaign=c} becomes {is_first_launch="true",
        // campaign="c"}.
        Map<String, String> originalConversionFormat = new HashMap<String, String>();

        for (Map.Entry<String, Object> entry : conversionData.entrySet())
        {
            if (entry.getValue() != null)
            {
                originalConversionFormat.put(entry.getKey(), entry.getValue().toString());
            }
        }

        return originalConversionFormat;
    }

    private void attributionInit(Context context)
    {
        // A policy already accepted sets the state at once; otherwise it stays pending until the
        // policy listener reports.
        if (bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING"))
        {
            mGdprAcceptanceState = GDPR_ACCEPTED;
        }
        bfgGdprManager.addPolicyListener(gdprPolicyListener);

        //onReady will only be called once as soon as data for Rave is available, no need to remove this listener
        bfgRave.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener()
        {
            @Override
            public void onComplete(String raveId)
            {
                updateCustomerUserId(false);
            }
        });

        // Rave ID changes and advertising ID availability both call the same method, which
        // rebuilds the customer user ID from current values.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_raveid_bfgudid_changed", "RaveIdChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_raveid_bfgudid_changed", "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null);
        // If no usable ID arrives within the timeout, the timer forces an update that accepts the
        // default Rave ID.
        startRaveIdTimeout();

        // Purchase started resets the purchase fields; the other two notifications each add their
        // part and then run the completeness check.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", null);
    }

    /**
     * Synchronized so that two callers cannot both pass the started check and call start twice.
     */
    private synchronized void startTrackingIfNotYetStarted()
    {
        if (trackingHasStarted())
        {
            return;
        }

        if (mCustomerUserId != null)
        {
            // Returns without retrying on its own; a later ID change, override or policy
            // completion calls back in.
            if (bfgManager.getParentViewController() == null)
            {
                bfgLog.e(TAG, "Can't start AppsFlyer tracking because no bfgActivity has been started yet");
                return;
            }

            stopRaveIdTimeout();
            // Out-of-store marking and the anonymization choice are both set before start so the
            // first request uses them.
            if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("amazon"))
            {
                AppsFlyerLib.getInstance().setOutOfStore("amazon");
            }
            anonymizeTrackingBasedOnGdprAcceptance();

            bfgLog.debug(TAG, "Starting AppsFlyer tracking");
            // The request listener is null once the install event has been recorded, so later runs
            // get no completion callback.
            AppsFlyerLib.getInstance().start(bfgManager.getBaseContext(), GetDevKey(), getAppsFlyerTrackingRequestListener());

            setTrackingHasStarted();
        }
        else
        {
            bfgLog.debug(TAG, "Can't start tracking yet, no mCustomerUserId available");
        }
    }

    private AppsFlyerRequestListener getAppsFlyerTrackingRequestListener()
    {
        if (mDontAnonymizeUntilAppsFlyerInstallEventProcessed)
        {
            return new AppsFlyerRequestListener()
            {
                @Override
                public void onSuccess()
                {
                    // Rechecked inside the callback so repeated successes apply the switch only
                    // once.
                    if (mDontAnonymizeUntilAppsFlyerInstallEventProcessed)
                    {
                        bfgLog.debug(TAG, "Received first tracking request completion");
                        mDontAnonymizeUntilAppsFlyerInstallEventProcessed = false;
                        // The flag is cleared and persisted before anonymization is re-applied, so
                        // from now on the GDPR state alone decides; a user who has not accepted is
                        // anonymized here.
                        rememberThatAppsFlyerInstallEventWasTracked();
                        anonymizeTrackingBasedOnGdprAcceptance();
                    }
                }

                @Override
                public void onError(int errorCode, String errorDesc)
                {
                    // Errors only log; the flag stays true for this run and is not persisted, so
                    // the next launch waits for the install event again.
                    bfgLog.debug(TAG, String.format("AppsFlyerRequestListener.onError: ErrorCode=%d Description='%s'", errorCode, errorDesc));
                }
            };
        }
        return null;
    }

    private void anonymizeTrackingBasedOnGdprAcceptance()
    {
        // Flag true gives no anonymization; flag false with accepted gives none; flag false with
        // pending or declined gives anonymization.
        if (mDontAnonymizeUntilAppsFlyerInstallEventProcessed || mGdprAcceptanceState == GDPR_ACCEPTED)
        {
            dontAnonymizeTracking();
        }
        else
        {
            anonymizeTracking();
        }
    }

    private void dontAnonymizeTracking()
    {
        if (isEnabled())
        {
            bfgLog.debug(TAG, "Tracking will not anonymize user data");
            AppsFlyerLib.getInstance().anonymizeUser(false);
        }
    }

    private synchronized void anonymizeTracking()
    {
        if (isEnabled())
        {
            bfgLog.debug(TAG, "Tracking will anonymize user data");
            AppsFlyerLib.getInstance().anonymizeUser(true);
        }
    }

    private void startRaveIdTimeout()
    {
        // A second call while a timer exists does nothing.
        if (mRaveTimeoutTimer == null)
        {
            mRaveTimeoutTimer = new Timer();
            mRaveTimeoutTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // The task runs on the Timer's own thread and posts the update to the UI
                    // thread.
                    bfgUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // True lets the default Rave ID through, but the default bfgUDID is
                            // still skipped.
                            updateCustomerUserId(true);
                        }
                    });
                }
            }, RAVE_ID_TIMEOUT_MS);
        }
    }

    private void stopRaveIdTimeout()
    {
        if (mRaveTimeoutTimer != null)
        {
            // cancel discards the scheduled task; a task already running may still post its
            // update.
            mRaveTimeoutTimer.cancel();
            mRaveTimeoutTimer = null;
        }
    }

    private synchronized void queueTrackingEvent(String eventType, Map<String, Object> extras)
    {
        bfgLog.debug(TAG, String.format(Locale.US, "Queuing tracking event '%s' while waiting for tracking to start", eventType));
        mPendingMessages.add(new Pair<String, Map<String, Object>>(eventType, extras));
    }

    private synchronized void sendQueuedTrackingEvents()
    {
        if (!mPendingMessages.isEmpty())
        {
            if (trackingHasStarted())
            {
                Pair<String, Map<String, Object>> eventInfo;
                // poll drains in insertion order until the queue is empty.
                while ((eventInfo = mPendingMessages.poll()) != null)
                {
                    trackEvent(eventInfo.first, eventInfo.second);
                }
            }
            else
            {
                // Before start the queue is left intact for a later flush.
                bfgLog.debug(TAG, "Can't send queued messages when requested because currently blocked or deferred");
            }
        }
    }

    private void trackEvent(String eventType, Map<String, Object> extras)
    {
        AppsFlyerLib.getInstance().logEvent(bfgManager.getBaseContext(), eventType, extras);
    }

    /**
     * Its name matches the selector string registered in attributionInit, so a rename must be
     * matched there.
     */
    public void notification_raveid_bfgudid_changed(NSNotification notification)
    {
        updateCustomerUserId(false);
    }

    private void updateCustomerUserId(boolean initiatedByTimeout)
    {
        // In override mode the ID comes only from overrideCustomerID, and Rave or UDID changes are
        // ignored.
        if (!OverrideCustomerIDEnabled())
        {
            String raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
            String bfgUDID = UDIDManager.bfgUDID();
            // Example: Rave ID r1 and bfgUDID u1 give r1_u1.
            String customerUserId = String.format(Locale.US, "%s_%s", raveId, bfgUDID);

            // Nothing to do if the ID hasn't actually changed
            if (!customerUserId.equals(mCustomerUserId))
            {
                bfgLog.debug(TAG, String.format(Locale.US, "CustomerUserId changed from %s to %s", mCustomerUserId, customerUserId));
                // Ignore changes to the all-zero default IDs
                if ((!initiatedByTimeout && raveId.equals("00000000000000000000000000000000")) ||
                        bfgUDID.equals("0000000000000000000000000000000000000000"))
                {
                    bfgLog.debug(TAG, String.format(Locale.US, "Ignoring Rave ID (%s) and bfgUDID (%s) change", raveId, bfgUDID));
                    return;
                }

                // another thread could've come through before us and updated this while we were checking for validity,
                // check here again to be safe
                if (!customerUserId.equals(mCustomerUserId))
                {
                    mCustomerUserId = customerUserId;
                    // Set on the SDK before start so start uses it; after start, later changes
                    // still reach the SDK but start is not repeated.
                    AppsFlyerLib.getInstance().setCustomerUserId(mCustomerUserId);
                    startTrackingIfNotYetStarted();
                }
            }
        }
    }

    @Override
    public void overrideCustomerID(String customerUserID)
    {
        // Does nothing when override mode is off; a null argument throws NullPointerException at
        // the equals call, and no default-ID check is made here.
        if (OverrideCustomerIDEnabled())
        {
            // Nothing to do if the ID hasn't actually changed
            if (!customerUserID.equals(mCustomerUserId))
            {
                bfgLog.debug(TAG, String.format(Locale.US, "CustomerUserId changed from %s to %s", mCustomerUserId, customerUserID));

                mCustomerUserId = customerUserID;
                AppsFlyerLib.getInstance().setCustomerUserId(mCustomerUserId);
                startTrackingIfNotYetStarted();
            }
            else
            {
                bfgLog.debug(TAG, String.format(Locale.US, "Ignoring customer ID change from %s to %s", mCustomerUserId, customerUserID));
            }
        }
    }

    private void prepareForNewPurchase()
    {
        mPurchaseGooglePrice = null;
        mPurchaseAmazonPrice = null;
        mPurchaseCurrency = null;
        mPurchaseProductId = null;
        mPurchaseGoogleTransactionId = null;
        mPurchaseAmazonTransactionId = null;
    }

    private void trackPurchaseWhenAllInfoAvailable()
    {
        // Needs a price from either store, a currency, a product and a transaction ID from either
        // store; until then each notification just stores its part.
        if ((mPurchaseAmazonPrice != null || mPurchaseGooglePrice != null) &&
                mPurchaseCurrency != null &&
                mPurchaseProductId != null &&
                (mPurchaseGoogleTransactionId != null ||
                        mPurchaseAmazonTransactionId != null))
        {
            Double price = null;
            String transactionID = null;
            try
            {
                // The Google price wins when both exist; its priceMicros string is divided by 1e6,
                // e.g. "4990000" becomes 4.99.
                if (mPurchaseGooglePrice != null)
                {
                    price = Double.parseDouble(mPurchaseGooglePrice) / 1e6;
                    transactionID = mPurchaseGoogleTransactionId;
                }
                else if (mPurchaseAmazonPrice != null)
                {
                    price = mPurchaseAmazonPrice;
                    transactionID = mPurchaseAmazonTransactionId;
                }
            }
            catch (Exception e)
            {
                // parseDouble throws on a non-numeric string; price then stays null and the branch
                // below logs the missing price.
                bfgLog.e(TAG, "Exception while retrieving price and transaction ID", e);
            }

            if (price != null)
            {
                trackPurchase(price, mPurchaseCurrency, mPurchaseProductId, transactionID);
            }
            else
            {
                bfgLog.e(TAG, String.format(Locale.US, "Missing price information for tracking. mPurchaseGooglePrice='%s', mPurchaseAmazonPrice='%s'", mPurchaseGooglePrice, mPurchaseAmazonPrice));
            }

            // Fields are cleared whether or not an event was sent, so a failed parse is not
            // retried with stale data.
            prepareForNewPurchase();
        }
    }

    public void notification_purchase_started(NSNotification notification)
    {
        prepareForNewPurchase();
    }

    public void notification_verification_succeeded(NSNotification notification)
    {
        // The notification object is taken as the product ID string.
        mPurchaseProductId = (String)notification.getObject();
        Hashtable<String, Object> productInformation = bfgPurchase.sharedInstance().productInformation(mPurchaseProductId);
        mPurchaseGooglePrice = (productInformation != null) ? (String)productInformation.get("priceMicros") : null;
        // Missing product information gives an empty currency rather than null, which still counts
        // as present in the completeness check.
        mPurchaseCurrency = (productInformation != null) ? (String)productInformation.get("currency") : "";
        trackPurchaseWhenAllInfoAvailable();
    }

    public void notification_purchase_succeeded(NSNotification notification)
    {
        if (notification != null)
        {
            Purchase purchase = (Purchase)notification.getObject();
            if (purchase != null)
            {
                // AmazonPurchase supplies its own SKU and price; other purchases supply only the
                // order ID, leaving price and product to the verification notification.
                if (purchase instanceof AmazonPurchase)
                {
                    AmazonPurchase amazonPurchase = (AmazonPurchase)purchase;
                    mPurchaseAmazonTransactionId = amazonPurchase.getReceiptId();
                    mPurchaseProductId = amazonPurchase.getSku();
                    mPurchaseAmazonPrice = amazonPurchase.getPriceDouble();
                }
                else
                {
                    mPurchaseGoogleTransactionId = purchase.getOrderId();
                }
            }
        }

        // Also runs when the notification or purchase is null, so it sends only if the other
        // fields are already complete.
        trackPurchaseWhenAllInfoAvailable();
    }

    private void rememberThatAppsFlyerInstallEventWasTracked()
    {
        bfgSettings.set(SETTING_APPSFLYER_INSTALL_WAS_TRACKED, true);
    }

    private boolean wasAppsFlyerInstallEventTracked()
    {
        return bfgSettings.getBoolean(SETTING_APPSFLYER_INSTALL_WAS_TRACKED, false);
    }

    private synchronized boolean trackingHasStarted()
    {
        return mTrackingHasStarted;
    }

    private synchronized void setTrackingHasStarted()
    {
        mTrackingHasStarted = true;
    }

    private String GetDevKey()
    {
        // Read from config on every call; nothing is cached.
        return Config.Companion.getInstance().getAppsFlyerConfig().getDevKey();
    }

    private Boolean OverrideCustomerIDEnabled()
    {
        return Config.Companion.getInstance().getAppsFlyerConfig().getOverrideCustomerID();
    }
}
