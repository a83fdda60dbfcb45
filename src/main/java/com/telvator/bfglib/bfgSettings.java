package com.telvator.bfglib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's key-value settings. Strings, booleans and numbers are kept across launches (in the
 * "bfg_settings" preferences once bfgManager has a context); any other value (or any value set
 * before there is a context) lives for the process. Setting a key to null removes it.
 */
public class bfgSettings
{
    private static final String PREFS_NAME = "bfg_settings";
    private static final Map<String, Object> sValues = new ConcurrentHashMap<>();

    private static SharedPreferences prefs()
    {
        Context context = bfgManager.getBaseContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void set(String key, Object value)
    {
        if (key == null)
        {
            return;
        }
        SharedPreferences prefs = prefs();
        boolean kept = prefs != null && (value instanceof String || value instanceof Boolean || value instanceof Number);
        if (value == null || kept)
        {
            sValues.remove(key);
        }
        else
        {
            sValues.put(key, value);
        }
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof String)
        {
            editor.putString(key, (String) value);
        }
        else if (value instanceof Boolean)
        {
            editor.putBoolean(key, (Boolean) value);
        }
        else if (value instanceof Integer || value instanceof Long)
        {
            editor.putLong(key, ((Number) value).longValue());
        }
        else if (value instanceof Number)
        {
            editor.putFloat(key, ((Number) value).floatValue());
        }
        else
        {
            editor.remove(key);
        }
        editor.apply();
    }

    public static Object get(String key)
    {
        if (key == null)
        {
            return null;
        }
        Object value = sValues.get(key);
        if (value == null)
        {
            SharedPreferences prefs = prefs();
            value = prefs == null ? null : prefs.getAll().get(key);
        }
        return value;
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        Object value = get(key);
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof String)
        {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public static String getString(String key, String defaultValue)
    {
        Object value = get(key);
        return value == null ? defaultValue : value.toString();
    }

    public static long getLong(String key, long defaultValue)
    {
        Object value = get(key);
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        if (value instanceof String)
        {
            try
            {
                return Long.parseLong((String) value);
            }
            catch (NumberFormatException ignored)
            {
            }
        }
        return defaultValue;
    }
}
