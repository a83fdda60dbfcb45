package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threading helpers and app/device facts the SDK reads.
 */
public class bfgUtils
{
    private static final String TAG = bfgUtils.class.getSimpleName();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sBackground = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "bfg-background");
        thread.setDaemon(true);
        return thread;
    });

    public static boolean onUiThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnUiThread(Runnable runnable)
    {
        if (onUiThread())
        {
            runnable.run();
        }
        else
        {
            sMainHandler.post(runnable);
        }
    }

    public static void runTaskOnBackgroundThread(Runnable runnable)
    {
        sBackground.execute(runnable);
    }

    /** True when the code runs under the JVM's unit tests rather than on a device. */
    public static boolean unitTesting()
    {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /** Puts the pair only when both key and value are present. */
    @SuppressWarnings("unchecked")
    public static <K, V> void addKVPToMap(Map<K, V> map, Object key, V value)
    {
        if (map != null && key != null && value != null)
        {
            map.put((K) key, value);
        }
    }

    public static String userPreferredLanguage()
    {
        String language = Locale.getDefault().getLanguage();
        return bfgTextUtils.isEmpty(language) ? "en" : language;
    }

    private static PackageInfo packageInfo()
    {
        Context context = bfgManager.getBaseContext();
        if (context == null)
        {
            return null;
        }
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Unable to read the package info", e);
            return null;
        }
    }

    public static String getAppVersionName()
    {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "0" : info.versionName;
    }

    public static String getAppVersionCode()
    {
        PackageInfo info = packageInfo();
        return info == null ? null : String.valueOf(info.versionCode);
    }

    public static String getAppIdentifier()
    {
        Context context = bfgManager.getBaseContext();
        return context == null ? null : context.getPackageName();
    }

    /** The device's Android id. */
    public static String getUniqueIdentifier()
    {
        Context context = bfgManager.getBaseContext();
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The game's user id, as set through bfgManager.setUserID (0 when none). */
    public static long uid()
    {
        return bfgSettings.getLong(bfgManager.SETTING_USER_ID, 0);
    }

    public static String getStringFromRes(String name)
    {
        Context context = bfgManager.getBaseContext();
        if (context == null)
        {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /** The contents of an asset, or null if it cannot be read. */
    public static String getFileContentsAsString(String filename)
    {
        Context context = bfgManager.getBaseContext();
        if (context == null || filename == null)
        {
            return null;
        }
        try (InputStream in = context.getAssets().open(filename))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
        catch (IOException e)
        {
            bfgLog.debug(TAG, "No readable asset " + filename);
            return null;
        }
    }

    /**
     * The contents of the encrypted copy of a file. This build ships its files unencrypted, so
     * there is none and callers fall back to the plain file.
     */
    public static String getEncryptedFileContentsAsString(String filename)
    {
        return null;
    }

    public static byte[] dataFromInputStream(FileInputStream inputStream, int bufferSize) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.max(1, bufferSize)];
        int read;
        while ((read = inputStream.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Fills a service URL template: VAR_SERVER becomes the server named by {@code serverSetting}
     * (a bfgSettings key holding a server, or a server URL itself) or else {@code defaultServer};
     * VAR_APP_STORE, VAR_BUNDLE_ID, VAR_LANGUAGE and VAR_APP_VERSION are filled from the app, and
     * any {@code extraReplacements} after them.
     */
    public static String replaceURLKeywords(String serverSetting, String defaultServer, String urlTemplate, Map<String, String> extraReplacements)
    {
        String server = bfgSettings.getString(serverSetting, null);
        if (bfgTextUtils.isEmpty(server) && serverSetting != null && serverSetting.startsWith("http"))
        {
            server = serverSetting;
        }
        if (bfgTextUtils.isEmpty(server))
        {
            server = defaultServer;
        }
        String url = urlTemplate.replace("VAR_SERVER", server);
        url = url.replace("VAR_APP_STORE", bfgAppUtils.getAppStoreName());
        String bundleId = getAppIdentifier();
        url = url.replace("VAR_BUNDLE_ID", bundleId == null ? "" : bundleId);
        url = url.replace("VAR_LANGUAGE", userPreferredLanguage());
        url = url.replace("VAR_APP_VERSION", getAppVersionName());
        if (extraReplacements != null)
        {
            for (Map.Entry<String, String> e : extraReplacements.entrySet())
            {
                url = url.replace(e.getKey(), e.getValue());
            }
        }
        return url;
    }
}
