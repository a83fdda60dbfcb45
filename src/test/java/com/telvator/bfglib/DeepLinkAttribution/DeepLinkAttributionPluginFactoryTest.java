package com.telvator.bfglib.DeepLinkAttribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.ConfigFileLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

        assertEquals(List.of("acecasino://bonus/5 email null", "acecasino://welcome ads null", "null null no network"), received);
        assertNull(appsFlyer.getVendorDeviceId("other vendor"));
        assertTrue(appsFlyer.isEnabled());
    }
}
