/*
 * Stand-in for the old Android support library's android.support.v4.util.LruCache (not served by
 * the registries), not project code: the birbit job queue caches its queries in it. It is the
 * platform's LruCache under the support library's name.
 */
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
