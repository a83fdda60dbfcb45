package com.telvator.bfglib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import com.telvator.bfglib.bfgManager;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigTest
{
    /** The app's own config file with the given override file. */
    static class Loader extends ConfigFileLoader
    {
        final String main;
        final String override;

        Loader(String main, String override)
        {
            this.main = main;
            this.override = override;
        }

        @Override
        public String getContentsOfConfigFileAsString()
        {
            return main != null ? main : super.getContentsOfConfigFileAsString();
        }

        @Override
        public String getContentsOfOverrideFileAsString()
        {
            return override;
        }
    }

    @Before
    public void setUp()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        bfgManager.activityCreated(activity);
    }

    @Test
    public void loadsTheAssetTakesTheOverrideAndReloadsFromTheCache()
    {
        com.telvator.bfglib.config.Config config = new com.telvator.bfglib.config.Config();
        config.initialize(new Loader(null, "{\"core\": {\"custom_events_enabled\": false}, \"zendesk\": {\"is_enabled\": false}}"));

        assertEquals("Ace Casino", config.getCoreConfig().getAppName());
        assertEquals("acecasino", config.getTackleboxMarketingConfig().getGameServiceIdentifier());
        assertEquals(false, config.getRaveConfigSettings().get("BigFishSettings.Android.GoogleLoginEnabled"));
        assertTrue(config.getAppsFlyerConfig().getClickDomains().contains("click.acecasino.example"));
        assertFalse(config.getCoreConfig().getCustomEventsEnabled());
        assertFalse(config.getZendeskConfig().isEnabled());

        // The next start reads the cache: the file it would load is not even read.
        com.telvator.bfglib.config.Config reloaded = new com.telvator.bfglib.config.Config();
        reloaded.initialize(new Loader("", null));
        assertEquals("Ace Casino", reloaded.getCoreConfig().getAppName());
        assertFalse(reloaded.getZendeskConfig().isEnabled());
        assertEquals(false, reloaded.getRaveConfigSettings().get("BigFishSettings.Android.GoogleLoginEnabled"));
    }

    @Test
    public void aMissingAppNameIsReported()
    {
        try
        {
            new com.telvator.bfglib.config.Config().initialize(new Loader("{\"core\": {\"app_store\": \"google\"}, \"rave\": {\"a\": 1}}", null));
            fail("no exception");
        }
        catch (Exception e)
        {
            assertTrue(e instanceof JSONException);
            assertEquals("\"app_name\" is required in the \"core\" section of bfg_config.json but was not found", e.getMessage());
        }
    }
}
