package com.telvator.bfglib.zendesk;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.config.Config;
import com.telvator.bfglib.config.ZendeskConfig;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

/**
 * Starts the help desk SDK from the "zendesk" section of bfg_config.json and gives players without
 * an identity an anonymous one.
 */
public class ZendeskManager
{
    private static final String TAG = ZendeskManager.class.getSimpleName();

    public static void initialize(Context context)
    {
        ZendeskConfig config = Config.Companion.getInstance().getZendeskConfig();
        if (!config.isEnabled())
        {
            bfgLog.debug(TAG, "Zendesk is not enabled (zendesk.is_enabled in bfg_config.json)");
            return;
        }
        Zendesk.INSTANCE.init(context, config.getZendeskUrl(), config.getZendeskAppID(), config.getZendeskAppID());
        Support.INSTANCE.init(Zendesk.INSTANCE);
    }

    public static void authenticateAnonymousUser()
    {
        Zendesk.INSTANCE.setIdentity(new AnonymousIdentity());
    }
}
