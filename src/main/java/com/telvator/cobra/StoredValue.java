/*
 * Answers key lookups from native code with a device or app fact, or with a value saved in the
 * activity's private preferences, and it saves or clears such values. The constructor stores
 * itself in a static field that the static set and get use, so it has to run before them. Each
 * call fetches the current activity through ActivityInterface. get returns JSON text: computed
 * facts become quoted strings, display metrics become a JSON object, and stored values come back
 * as saved.
 */
package com.telvator.cobra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredValue {

    /**
     * Supplies the activity on demand instead of holding one, so each lookup uses whatever the
     * callback returns at call time.
     */
    public static interface ActivityInterface {
        public Activity get();
    }

    private static StoredValue instance = null;

    private ActivityInterface activity;

    public StoredValue(ActivityInterface activity) {
        instance = this;
        this.activity = activity;
    }

    static void set(String key, String value) {
        SharedPreferences sp = instance.activity.get().getPreferences(Context.MODE_PRIVATE);

        // Null or empty removes the key, so an empty value is never written; apply saves
        // asynchronously.
        if (value == null || value.isEmpty()) {
            sp.edit().remove(key).apply();
        }
        else {
            sp.edit().putString(key, value).apply();
        }
    }

    static String get(String key) {
        String r = "";
        // r2 holds a result that is already JSON text; while it stays null, r is quoted at the
        // end.
        String r2 = null;

        if (key.equals("device")) {
            r = "Android";
        }
        else if (key.equals("appVersion")) {
            r = "17.0.4";
        }
        else if (key.equals("model")) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Avoids repeating the maker: manufacturer Maker with model Maker Z9 gives Maker Z9,
            // while model Z9 gives Maker Z9 too.
            if (model.startsWith(manufacturer)) {
                r = model;
            } else {
                r = manufacturer + " " + model;
            }
        }
        else if (key.equals("osVersion")) {
            r = "Android Cocos " + Build.VERSION.RELEASE;
        }
        else if (key.equals("locale")) {
            r = Locale.getDefault().toString();
        }
        else if (key.equals("language")) {
            // A three-letter ISO 639-2 code, unlike locale, which gives the full locale string
            // such as en_US.
            r = Locale.getDefault().getISO3Language();
        }
        else if (key.equals("platform")) {
            r = "Android";
        }
        else if (key.equals("androidID")) {
            r = Settings.Secure.getString(instance.activity.get().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        else if (key.equals("referrer")) {
            r = getReferrer();
        }
        else if (key.equals("displayMetrics")) {
            // Already JSON text, so it skips quoting; if building it fails it is null and the
            // quoting fallback below applies.
            r2 = getDisplayMetrics();
        }
        else if (key.equals("marketSource")) {
            r = "google";
        }
        else if (key.equals("winDensity")) {
            r = String.valueOf(instance.activity.get().getResources().getDisplayMetrics().density);
        }
        else if (key.equals("memoryInUse")) {
            r = String.valueOf(memoryInUse());
        }
        else if (key.equals("architecture")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // SUPPORTED_ABIS lists the device's preferred ABI first; CPU_ABI serves releases
                // before that field existed.
                r = Build.SUPPORTED_ABIS[0];
            }
            else {
                r = Build.CPU_ABI;
            }
        }
        else {
            // Stored values are returned as saved, without JSON quoting
            SharedPreferences sp = instance.activity.get().getPreferences(Context.MODE_PRIVATE);
            r2 = sp.getString(key, "");
        }

        // Quoting makes plain values valid JSON strings, e.g. device gives "Android" with its
        // quotes.
        if (r2 == null)
            r2 = JSONObject.quote(r);

        return r2;
    }

    private static String getReferrer() {
        SharedPreferences sp = instance.activity.get().getSharedPreferences("AceCasino", Context.MODE_PRIVATE);
        // Read from a separately named preferences file, not the activity preferences used by set;
        // a missing entry gives the text null_referrer.
        String r = sp.getString("referrer", "null_referrer");
        return r;
    }

    private static String getDisplayMetrics() {
        String r = null;
        JSONObject dm = new JSONObject();

        DisplayMetrics dms = instance.activity.get().getResources().getDisplayMetrics();
        try {
            // Math.floor returns a double, so each value is stored as a whole-number double; width
            // and height are already whole pixels.
            dm.put("xdpi", Math.floor(dms.xdpi));
            dm.put("ydpi", Math.floor(dms.ydpi));
            dm.put("width", Math.floor(dms.widthPixels));
            dm.put("height", Math.floor(dms.heightPixels));
        }
        catch (JSONException e) {
            dm = null;
        }

        if (dm != null) {
            r = (dm instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) dm) : dm.toString());
        }
        return r;
    }

    private static long memoryInUse() {
        long r = 0;

        Runtime runTime = Runtime.getRuntime();
        long totalMem = runTime.totalMemory();
        long freeRam = runTime.freeMemory();
        // Java heap in use is the total minus the free part; native heap allocations are added,
        // giving a byte count.
        r = totalMem - freeRam;

        r += Debug.getNativeHeapAllocatedSize();

        return r;
    }

}
