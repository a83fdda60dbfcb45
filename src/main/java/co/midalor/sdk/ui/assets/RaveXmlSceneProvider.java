package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the skin's scenes by file name, each read and parsed once until reset.
 */
public class RaveXmlSceneProvider {

    private static final String TAG = RaveXmlSceneProvider.class.getSimpleName();
    private final Map<String, XMLSceneViewBuilder> mSceneCache = new HashMap<>();
    private final RaveAssetsContext mContext;

    public RaveXmlSceneProvider(final RaveAssetsContext context) {
        mContext = context;
    }

    /**
     * Returns null when the scene does not exist or cannot be parsed.
     */
    public synchronized XMLSceneViewBuilder getXmlScene(final Context appContext, final String name) {
        if (appContext == null || TextUtils.isEmpty(name)) {
            return null;
        }
        XMLSceneViewBuilder scene = mSceneCache.get(name);
        if (scene != null) {
            return scene;
        }
        InputStream is = mContext.getFile(appContext, name);
        if (is == null) {
            RaveLog.w(TAG, "Scene not found: " + name);
            return null;
        }
        try {
            scene = XMLSceneViewBuilder.parse(is, mContext);
            mSceneCache.put(name, scene);
            return scene;
        } catch (Exception e) {
            RaveLog.e(TAG, "Cannot parse scene " + name, e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public synchronized void reset() {
        mSceneCache.clear();
    }
}
