package co.midalor.sdk.internal.util;

import android.content.Context;

import co.midalor.util.logger.RaveLog;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores and loads single objects as "<name>.data" files under the app cache directory, so the
 * system may delete them at any time.
 */
public class GGObjectCacheUtils {

    public static final String TAG_OBJ_CONFIG = "TAG_CONFIG";
    public static final String TAG_OBJ_INIT_CONFIG = "TAG_INIT_CONFIG";

    private static final String TAG = GGObjectCacheUtils.class.getSimpleName();

    private static final String FILE_PATH_PATTERN = "%s.data";

    /**
     * Cache an object to cache directory, with key of name
     * 
     * @param context
     * @param name - the key of the object, need to be unique
     * @param o - object to cache
     */
    public static <E extends Externalizable> void saveObjectInCache(Context context, String name, E o) {
        ObjectOutputStream oos = null;
        try {
            // An existing file for the same name is overwritten; any failure here is logged and
            // swallowed, so callers never learn whether the save happened.
            oos = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), String
                    .format(FILE_PATH_PATTERN, name))));
            oos.writeObject(o);
            oos.flush();
        } catch (Exception e) {
            RaveLog.e(TAG, null, (e));
        } finally {
            try {
                if (oos != null) {
                    // Closing in finally releases the file even when writeObject throws midway,
                    // which can leave a partial file that later loads will fail to read.
                    oos.close();
                }
            } catch (IOException e) {
                RaveLog.e(TAG, null, (e));
            }
        }
    }

    /**
     * Get object from cache
     * 
     * @param context
     * @param name - the key of the object, need to be unique
     * @return the object cached, null if the object does not exists or any exceptions occurred
     */
    @SuppressWarnings("unchecked")
    public static <E extends Serializable> E getObjectFromCache(Context context, String name) {
        E configObj = null;
        File cache = new File(context.getCacheDir(), String.format(FILE_PATH_PATTERN, name));
        ObjectInputStream ois = null;
        try {
            // A missing file is the normal first-run case and is logged at debug level; every
            // other failure, including a class mismatch, returns null.
            ois = new ObjectInputStream(new FileInputStream(cache));
            // The cast is unchecked, so a wrong type surfaces as ClassCastException at the
            // caller's assignment, not here.
            configObj = (E) ois.readObject();
        } catch (FileNotFoundException e) {
            RaveLog.d(TAG, "No object cache at " + cache.getAbsolutePath());
        } catch (Exception e) {
            RaveLog.e(TAG, null, (e));
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                RaveLog.e(TAG, null, (e));
            }
        }

        return configObj;
    }
}
