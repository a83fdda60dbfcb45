/*
 * Holds fixed values the SDK shares: the config resource name and type, preference keys, version
 * strings, skin download settings and plugin class names kept as strings. The one piece of logic
 * resolves the skin directory once and caches it in a static field. The first caller's base path
 * and the scene server setting at that moment therefore fix the result for the rest of the
 * process.
 */
package co.midalor.sdk.internal;

import android.content.Context;
import android.net.Uri;

import co.midalor.sdk.RaveSettings;

/**
 * Various constants of misc kinds.
 */
public class Constants {
    private static final String TAG = "Constants";

    /**
     * Filename to read the config file from.
     */
    public static final String CONFIG_RAW_FILE_NAME = "config";

    /**
     * File type to read the config file from.
     */
    public static final String CONFIG_RAW_FILE_TYPE = "raw";

    /**
     * Keys under which cached settings, the last email used and the contacts connection flag are
     * stored in preferences.
     */
    public static final String SETTINGS_CACHE_PREFERENCES_KEY = "settings_cache";
    public static final String LAST_USED_EMAIL_PREFERENCES_KEY = "LastUsedEmail";
    public static final String IS_CONTACTS_CONNECTED_PREFERENCES_KEY = "IsContactsConnected";

    /**
     * Version string
     */
    public static final String VERSION = "3.9.7";

    public static final String SHARED_DATA_DIRECTORY = ".midalor";

    public static final String CORE_PROTOCOL_VERSION = "v5";

    /**
     * Social Providers.
     */
    @Deprecated
    public static final String SOCIAL_PROVIDER_PHONEBOOK = "Phonebook";
    @Deprecated
    public static final String SOCIAL_PROVIDER_FACEBOOK = "Facebook";
    @Deprecated
    public static final String SOCIAL_PROVIDER_GPLUS = "Google+";
    @Deprecated
    public static final String SOCIAL_PROVIDER_TWITTER = "Twitter";

    /**
     * Directory name appended to the base path when a scene server host is configured; otherwise
     * the default directory below is used.
     */
    public static final String SKIN_SCENE_SERVER = "scene_server_skin";

    public static final String SKIN_DEFAULT_DIRECTORY = "gg_skin_default";

    public static final String SKIN_DOWNLOAD_DEFAULT_CACHE_DIRECTORY_PATH = "gg_skin";

    public static final String SKIN_DOWNLOAD_MIME_TYPE = "gg/skin/mime/type";

    public static final String SKIN_DOWNLOAD_COMPLETE_BROADCAST_ACTION
            = "co.midalor.sdk.net.action.DOWNLOAD_COMPLETE";

    public static final String SKIN_FILE_PATH_BUNDLE_KEY = "gg_skin_file_path_bundle_key";

    /**
     * Defaults for skin download network conditions: Wi-Fi on, roaming and mobile data off.
     */
    public static final boolean SKIN_DOWNLOAD_OVER_ROAMING_DEFAULT_VALUE = false;
    public static final boolean SKIN_DOWNLOAD_OVER_WIFI_DEFAULT_VALUE = true;
    public static final boolean SKIN_DOWNLOAD_OVER_MOBILE_DEFAULT_VALUE = false;

    public static final String SKIN_PREFERENCES_FILE_NAME = "skin_preferences";
    public static final String SKIN_DOWNLOAD_OVER_ROAMING_PREFERENCES_KEY
            = "download_skin_over_roaming_preferences_key";
    public static final String SKIN_DOWNLOAD_OVER_MOBILE_PREFERENCES_KEY
            = "download_skin_over_mobile_preferences_key";
    public static final String SKIN_DOWNLOAD_OVER_WIFI_PREFERENCES_KEY
            = "download_skin_over_wifi_preferences_key";

    public static final boolean VERBOSE_LOGGING = false;

    /**
     * Fully qualified names of the built-in connect plugin classes, kept as strings rather than
     * class references.
     */
    public static final String INTERNAL_DEFAULT_PLUGIN_FACEBOOK_CLASS =
            "co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin";
    public static final String INTERNAL_DEFAULT_PLUGIN_PHONEBOOK_CLASS =
            "co.midalor.sdk.internal.plugin.RavePhonebookConnectPlugin";
    public static final String INTERNAL_DEFAULT_PLUGIN_GOOGLEPLUS_CLASS =
            "co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin";
    public static final String INTERNAL_DEFAULT_PLUGIN_TWITTER_CLASS =
            "co.midalor.sdk.internal.plugin.RaveTwitterConnectPlugin";
    public static final String INTERNAL_DEFAULT_PLUGIN_GOOGLE_CLASS =
            "co.midalor.sdk.internal.plugin.RaveGoogleConnectPlugin";
    /**
     * Resolved skin directory, set by the first call that builds a URI and returned unchanged by
     * every later call.
     */
    private static String skinPath;

    public static String getSkinDefaultDirectoryPath(Context context) {
        return getSkinDefaultDirectoryPath(context, null);
    }

    /**
     * Once the path is cached, later calls ignore both arguments. Example: with no scene server
     * host and a base path of /data/app/files, the result is /data/app/files/gg_skin_default.
     */
    public static String getSkinDefaultDirectoryPath(Context context, String path) {
        if (skinPath != null) {
            return skinPath;
        }
        Uri uri = null;
        // A null path falls back to the app's internal files directory, so the context must be
        // non-null on a first call that gives no path.
        if (path == null) {
            path = context.getFilesDir().getAbsolutePath();
        }
        if (RaveSettings.get(RaveSettings.General.SceneServerHost) != null) {
            uri = Uri.parse(path).buildUpon().appendPath(SKIN_SCENE_SERVER).build();
        } else {
            uri = Uri.parse(path).buildUpon().appendPath(SKIN_DEFAULT_DIRECTORY).build();
        }

        if (uri != null) {
            skinPath = uri.getPath();
        }
        return skinPath;
    }
}
