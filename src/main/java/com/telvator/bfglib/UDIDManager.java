package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * The device ids the SDK reports: its own install id (bfgUDID, 40 hex digits, made once and kept),
 * and the store advertising ids when the device has them.
 */
public class UDIDManager
{
    private static final String TAG = UDIDManager.class.getSimpleName();
    private static final String PREFS_NAME = "bfg_udid";
    private static final String UDID_KEY = "bfgUDID";
    static final String GOOGLE_AID_SETTING = "google_aid";
    private static final String EMPTY_UDID = "0000000000000000000000000000000000000000";

    private static String sUDID;

    /** The install id; all zeros while the SDK has no context yet. */
    public static synchronized String bfgUDID()
    {
        if (sUDID != null)
        {
            return sUDID;
        }
        Context context = bfgManager.getBaseContext();
        if (context == null)
        {
            return EMPTY_UDID;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sUDID = prefs.getString(UDID_KEY, null);
        if (sUDID == null)
        {
            sUDID = sha1Hex(UUID.randomUUID().toString());
            prefs.edit().putString(UDID_KEY, sUDID).apply();
        }
        return sUDID;
    }

    /** The Google advertising id once it is known, else null. */
    public static String googleAid()
    {
        return bfgSettings.getString(GOOGLE_AID_SETTING, null);
    }

    /** The Amazon advertising id, which Fire OS keeps in its secure settings; null elsewhere. */
    public static String amazonAid()
    {
        Context context = bfgManager.getBaseContext();
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    private static String sha1Hex(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "SHA-1 unavailable", e);
            return text.replace("-", "");
        }
    }
}
