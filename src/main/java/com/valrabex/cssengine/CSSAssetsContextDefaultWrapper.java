/*
 * Supplies CSS rules, bitmaps and typefaces to the engine, first asking an optional delegate
 * context and falling back to the app's assets folder when the delegate is absent or returns null.
 * Each getter follows the same pattern: it queries the delegate, then its protected default loader
 * if needed. setAssetsContext can be called at any time to swap or clear the delegate, and later
 * lookups use whichever one is set then.
 */
package com.valrabex.cssengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.valrabex.cssengine.style.Qualifier;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

class CSSAssetsContextDefaultWrapper implements CSSAssetsContext {
    private static final String TAG = "CSSAssetsContextDefaultWrapper";
    /**
     * Optional delegate; when null, every lookup goes straight to the asset-based defaults.
     */
    private CSSAssetsContext assetsContext;

    public void setAssetsContext(CSSAssetsContext context) {
        this.assetsContext = context;
    }

    /**
     * A null result from the delegate, not just a missing delegate, triggers the asset fallback.
     */
    public Collection<Qualifier> getCss(Context context, String path) {
        Collection<Qualifier> qualifiers = this.assetsContext != null ? this.assetsContext.getCss(context, path) : null;
        return qualifiers == null ? getDefaultCss(context, path) : qualifiers;
    }

    /**
     * Opens the asset, parses it with CSSParser and closes the stream on every exit path, ignoring
     * close errors. A missing file logs a warning and returns null. Other I/O errors print a stack
     * trace and return null. Any other throwable is rethrown after the close.
     */
    protected Collection<Qualifier> getDefaultCss(Context ctx, String path) {
        Collection<Qualifier> qualifiers = null;
        InputStream inputStream = null;
        try {
            inputStream = ctx.getAssets().open(path);
            Collection<Qualifier> qualifiers2 = CSSParser.parseStream(inputStream);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            return qualifiers2;
        } catch (FileNotFoundException e2) {
            Log.w(TAG, "File Not Found - " + path);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e3) {
                }
            }
            return qualifiers;
        } catch (IOException e4) {
            e4.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e5) {
                }
            }
            return qualifiers;
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e6) {
                }
            }
            throw th;
        }
    }

    public Bitmap getImage(Context context, String path) {
        Bitmap bitmap = this.assetsContext != null ? this.assetsContext.getImage(context, path) : null;
        return bitmap == null ? getDefaultImage(context, path) : bitmap;
    }

    /**
     * Decodes the asset stream into a Bitmap. A missing file logs a warning and returns null.
     * Other I/O errors print a stack trace and return null.
     */
    protected Bitmap getDefaultImage(Context ctx, String path) {
        try {
            return BitmapFactoryInstrumentation.decodeStream(ctx.getAssets().open(path));
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File Not Found - " + path);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * A RuntimeException from createFromAsset, such as a missing font file, is swallowed. The
     * method then falls back to the system default family with the requested style, so it returns
     * a typeface rather than null; for example, style BOLD on a missing asset yields the default
     * bold typeface.
     */
    public Typeface getFont(Context ctx, String path, int style) {
        Typeface tf = this.assetsContext != null ? this.assetsContext.getFont(ctx, path, style) : null;
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(ctx.getAssets(), path);
            } catch (RuntimeException e) {
            }
        }
        if (tf == null) {
            return Typeface.create((Typeface) null, style);
        }
        return Typeface.create(tf, style);
    }
}
