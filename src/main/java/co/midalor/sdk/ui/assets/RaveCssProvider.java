package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;

import com.valrabex.cssengine.CSSParser;
import com.valrabex.cssengine.style.Qualifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the skin's style sheets by name, each read and parsed once until reset.
 */
public class RaveCssProvider {

    private static final String TAG = RaveCssProvider.class.getSimpleName();
    private final Map<String, Collection<Qualifier>> mCssCache = new HashMap<>();
    private final RaveAssetsContext mContext;

    public RaveCssProvider(final RaveAssetsContext context) {
        mContext = context;
    }

    /**
     * Returns null when the file does not exist or cannot be read.
     */
    public synchronized Collection<Qualifier> getCss(final Context appContext, final String name) {
        if (appContext == null || TextUtils.isEmpty(name)) {
            return null;
        }
        Collection<Qualifier> css = mCssCache.get(name);
        if (css != null) {
            return css;
        }
        InputStream is = mContext.getFile(appContext, name);
        if (is == null) {
            RaveLog.w(TAG, "CSS not found: " + name);
            return null;
        }
        try {
            css = CSSParser.parseStream(is);
            mCssCache.put(name, css);
            return css;
        } catch (IOException e) {
            RaveLog.e(TAG, "Cannot read CSS " + name, e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public synchronized void reset() {
        mCssCache.clear();
    }
}
