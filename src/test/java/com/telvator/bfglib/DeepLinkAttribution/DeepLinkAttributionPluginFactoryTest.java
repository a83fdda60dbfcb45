package com.telvator.bfglib.DeepLinkAttribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkStartTest;
import com.telvator.bfglib.bfgGdpr.bfgGameManagedPolicy;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.AmazonPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.ConfigFileLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class DeepLinkAttributionPluginFactoryTest
{
    @Test
    public void appsFlyerDeepLinksReachTheGamesListener() throws Exception
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        bfgManager.activityCreated(game);
        new Config().initialize(new ConfigFileLoader());
        List<String> received = new ArrayList<>();
        bfgGameReporting.sharedInstance().setDeepLinkListener((deepLink, conversionData, error) ->
                received.add(deepLink + " " + (conversionData == null ? null : conversionData.get("media_source")) + " " + error));

        List<IDeepLinkAttributionPlugin> plugins = new DeepLinkAttributionPluginFactory().getPlugins(game.getApplicationContext());
        assertEquals(1, plugins.size());
        DeepLinkAttributionPluginAppsFlyer appsFlyer = (DeepLinkAttributionPluginAppsFlyer) plugins.get(0);
        // What AppsFlyer's SDK calls back with.
        Method listenerOf = DeepLinkAttributionPluginAppsFlyer.class.getDeclaredMethod("getConversionListener");
        listenerOf.setAccessible(true);
        AppsFlyerConversionListener appsFlyerCalls = (AppsFlyerConversionListener) listenerOf.invoke(appsFlyer);

        Map<String, String> opened = new HashMap<>();
        opened.put("link", "https://click.acecasino.example/x?af_dp=acecasino%3A%2F%2Fbonus%2F5");
        opened.put("media_source", "email");
        appsFlyerCalls.onAppOpenAttribution(opened);

        Map<String, Object> install = new HashMap<>();
        install.put("is_first_launch", true);
        install.put("deep_link_value", "acecasino://welcome");
        install.put("media_source", "ads");
        appsFlyerCalls.onConversionDataSuccess(install);
        install.put("is_first_launch", false);
        appsFlyerCalls.onConversionDataSuccess(install);
        appsFlyerCalls.onConversionDataFail("no network");
        ShadowLooper.idleMainLooper();

        // (An AppsFlyer start of an earlier test may report its own launch failure in between.)
        assertEquals(List.of("acecasino://bonus/5 email null", "acecasino://welcome ads null", "null null no network"),
                received.subList(Math.max(0, received.size() - 3), received.size()));
        assertNull(appsFlyer.getVendorDeviceId("other vendor"));
        assertTrue(appsFlyer.isEnabled());
    }

    /**
     * The SDK's store side, which posts the verification and receipt notifications, is not in the
     * sources (the game buys through its own store manager): the test posts them as it would for an
     * Amazon purchase. The served AppsFlyer SDK cannot send its request under Robolectric (its sending
     * step fails to load its protected core on the JVM), so the event is read from the SDK's own log
     * of the data it sends to its server.
     */
    @Test
    public void purchaseNotificationsBecomeAnAppsFlyerPurchaseEvent() throws Exception
    {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        bfgManager.activityCreated(game);
        new Config().initialize(new ConfigFileLoader());
        bfgGameManagedPolicy.enableTargetedAdvertising(true);
        DeepLinkAttributionMgr.initialize();
        AppsFlyerLib.getInstance().setDebugLog(true);
        bfgRave.sharedInstance().raveReady("rave-purchase");

        bfgPurchase.sharedInstance().beginPurchase("coins_500");
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_SUCCEEDED", "coins_500"), 0);
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT",
                new AmazonPurchase("receipt-77", "coins_500", 4.99)), 0);
        SdkStartTest.waitFor(() -> appsFlyerEventData("receipt-77") != null);

        JSONObject event = new JSONObject(appsFlyerEventData("receipt-77"));
        assertEquals("af_purchase", event.getString("eventName"));
        JSONObject value = new JSONObject(event.getString("eventValue"));
        assertEquals("4.99", value.getString("af_revenue"));
        assertEquals("coins_500", value.getString("af_content_id"));
        AppsFlyerLib.getInstance().setDebugLog(false);
    }

    /** The data of an in-app event naming {@code text}, as the AppsFlyer SDK logs it before sending. */
    private static String appsFlyerEventData(String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            int data = item.msg.indexOf("preparing data: ");
            if (item.tag.startsWith("AppsFlyer") && item.msg.startsWith("INAPP") && data > 0 && item.msg.contains(text))
            {
                return item.msg.substring(data + "preparing data: ".length());
            }
        }
        return null;
    }
}
