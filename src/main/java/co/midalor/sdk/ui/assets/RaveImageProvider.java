/*
 * Loads PNG images by skin name through the assets context and keeps them in one memory-bounded
 * LRU cache that all loaders share. getImage finds or creates a loader for the skin name under the
 * provider's lock. The loader then checks the cache, falls back to mContext.loadImage on a miss,
 * and stores what it gets. A loader whose load returns null remembers the miss and returns null
 * from then on, until reset drops every loader and empties the cache.
 */
package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.collection.LruCache;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;

import java.util.HashMap;
import java.util.Map;

public class RaveImageProvider {

    private static final String TAG = RaveImageProvider.class.getSimpleName();
    private static final String PNG_EXTENSION = ".png";
    /**
     * Keyed by the skin name exactly as passed, while the cache is keyed by the loader's file name
     * with ".png" added.
     */
    private final Map<String, RaveImageLoader> mBitmapLoaders;
    private final LruCache<String, Bitmap> mBitmapCache;
    private final RaveAssetsContext mContext;

    public RaveImageProvider(final RaveAssetsContext context) {
        mContext = context;
        // Cache size in kilobytes: 1/24 of the max heap, at least 4 MB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 24;
        // Units are kilobytes to match sizeOf. With a 256 MB heap the budget is 262144 / 24 =
        // 10922 KB. With a 64 MB heap it is 2730 KB, which this raises to 4096.
        if (cacheSize < 1024 * 4) {
            cacheSize = 1024 * 4;
        }
        RaveLog.d(TAG, "bitmap cache size = " + cacheSize);
        mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Integer division in kilobytes: a 100x100 ARGB_8888 bitmap has 400 row bytes, so
                // 400 * 100 / 1024 = 39. A bitmap under 1 KB counts as 0.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
        mBitmapLoaders = new HashMap<>();
    }

    public Bitmap getImage(final android.content.Context appContext, final String skinName) {
        if (appContext == null || TextUtils.isEmpty(skinName)) {
            return null;
        }
        RaveImageLoader loader;
        // Only the map lookup is locked, so two threads asking for one name share a single loader.
        // The load itself runs under that loader's own lock, so different names can load at the
        // same time.
        synchronized (this) {
            loader = mBitmapLoaders.get(skinName);
            if (loader == null) {
                loader = new RaveImageLoader(skinName);
                mBitmapLoaders.put(skinName, loader);
            }
        }
        return loader.getImage(appContext);
    }

    public void reset() {
        synchronized (this) {
            mBitmapLoaders.clear();
            // Dropping the loaders also drops their missed flags, so images that failed before are
            // tried again on the next request.
            mBitmapCache.evictAll();
        }
    }

    private final class RaveImageLoader {
        private final String mFileName;
        /**
         * Set only when a load returns null and never cleared. The loader stays silent until reset
         * discards it.
         */
        private boolean mImageIsMissed;

        public RaveImageLoader(final String fileName) {
            // "logo" becomes "logo.png" and "logo.png" stays as is. The comparison is
            // case-sensitive, so "logo.PNG" gains a second extension.
            mFileName = !TextUtils.isEmpty(fileName) && !fileName.endsWith(PNG_EXTENSION) ?
                    fileName + PNG_EXTENSION : fileName;
        }

        /**
         * Synchronized per loader, so concurrent requests for one file trigger at most one load.
         */
        public synchronized Bitmap getImage(final android.content.Context appContext) {
            if (appContext == null) {
                return null;
            }

            if (mImageIsMissed) {
                return null;
            }

            RaveLog.d(TAG, "getImage: request image for path: \"" + mFileName + "\"");

            // The entry may have been evicted since an earlier call. Any cache miss without a
            // recorded failure leads to a reload.
            Bitmap image = mBitmapCache.get(mFileName);
            if (image == null) {
                RaveLog.d(TAG, "getImage: load image for path: \"" + mFileName + "\"");
                image = mContext.loadImage(appContext, mFileName);
                if (image != null) {
                    mBitmapCache.put(mFileName, image);
                } else {
                    mImageIsMissed = true;
                }

            } else {
                RaveLog.d(TAG, "getImage: reuse cached image for path: \"" + mFileName + "\"");
            }

            RaveLog.d(TAG, "getImage: provide image for path: \"" + mFileName + "\"");
            return image;
        }

    }
}
