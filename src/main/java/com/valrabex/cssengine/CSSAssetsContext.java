package com.valrabex.cssengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.valrabex.cssengine.style.Qualifier;

import java.util.Collection;

/**
 * Where the CSS engine reads its style sheets, images and fonts from.
 */
public interface CSSAssetsContext {

    Collection<Qualifier> getCss(Context context, String path);

    Bitmap getImage(Context context, String path);

    Typeface getFont(Context context, String path, int style);
}
