/*
 * Resolves files, images, strings, fonts and scenes by first asking an optional external
 * IAssetsContext, and falls back to built-in lookups only when that returns null. The built-in
 * lookups read the app's assets for files and fonts, and the app's string resources and then the
 * system's for strings; scenes have no built-in lookup. setExternalAssetsContext may swap the
 * external context at any time, and null turns delegation off.
 */
package co.midalor.xmlscene.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import co.midalor.xmlscene.IAssetsContext;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.IOException;
import java.io.InputStream;

public class DefaultAssetsContext implements IAssetsContext {
	
	/**
	 * TAG for logging
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "DefaultAssetsContext";
	
	private IAssetsContext externalAssetsContext;
	
	public void setExternalAssetsContext(IAssetsContext externalAssetsContext) {
		this.externalAssetsContext = externalAssetsContext;
	}

	@Override
	public InputStream getFile(Context context, String filename) {
		InputStream is = null;
		if (null != externalAssetsContext) {
			is = externalAssetsContext.getFile(context, filename);
		}
		if (null == is) {
			is = getDefaultFile(context, filename);
		}
		return is;
	}
	
	/**
	 * Opens the named file from the app's assets and returns null instead of throwing when it
	 * cannot be opened.
	 */
	protected static InputStream getDefaultFile(Context context, String filename) {
		InputStream stream = null;
		try {
			stream = context.getAssets().open(filename);
		} catch (IOException e) {}
		return stream;
	}

	@Override
	public Bitmap getImage(Context context, String imageName) {
		Bitmap bitmap = null;
		if (null != externalAssetsContext) {
			bitmap = externalAssetsContext.getImage(context, imageName);
		}
		if (null == bitmap) {
			bitmap = getDefaultImage(context, imageName);
		}
		return bitmap;
	}
	
	/**
	 * Calls getFile rather than getDefaultFile, so an external context still gets the first chance
	 * to supply the image bytes.
	 */
	protected Bitmap getDefaultImage(Context context, String imageName) {	
		InputStream stream = getFile(context, imageName);
		Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(stream);
		return bitmap;
	}

	@Override
	public CharSequence getString(Context context, CharSequence s) {
		CharSequence string = null;
		if (null != externalAssetsContext) {
			string = externalAssetsContext.getString(context, s);
		}
		if (null == string) {
			string = getDefaultString(context, s);
		}
		return string;
	}
	
	private static CharSequence getDefaultString(Context context, CharSequence s) {
		CharSequence string = null;
		Resources r = context.getResources();
		int identifier = getStringResourceIdentifier(s, r, context);
		if (0 != identifier) {
			string = r.getString(identifier);
		}
		return string;
	}

	/**
	 * Looks the name up as a string resource in the app's package first and, only when that gives
	 * 0, in the system "android" package; 0 from both means getDefaultString returns null.
	 */
	private static int getStringResourceIdentifier(CharSequence s, Resources r, Context context) {
		int identifier = r.getIdentifier(s.toString(), "string", context.getPackageName());
		if (0 == identifier) {
			r = Resources.getSystem();
			if (null != r) {
				identifier = r.getIdentifier(s.toString(), "string", "android");
			}
		}
		return identifier;
	}

	@Override
	public Typeface getFont(Context context, String fontName, int style) {
		Typeface font = null;
		if (null != externalAssetsContext) {
			font = externalAssetsContext.getFont(context, fontName, style);
		}
		if (null == font) {
			font = getDefaultFont(context, fontName, style);
		}
		return font;
	}
	
	/**
	 * A font that fails to load leaves font null, so the default family is used with the requested
	 * style; a loaded font is re-created with that style.
	 */
	private static Typeface getDefaultFont(Context context, String fontName, int style) {
		Typeface font = null;
		try {
			font = Typeface.createFromAsset(context.getAssets(), fontName);
		} catch (RuntimeException e) {} // catch "unsupported" exceptions.
		if (null == font) {
			// try to use default font family
			font = Typeface.create((Typeface) null, style);
		} else {
			// apply the style to the loaded font
			font = Typeface.create(font, style);
		}
		return font;
	}

	@Override
	public XMLSceneViewBuilder getXmlScene(Context context, String name) {
		// Without an external context there is no fallback for scenes, so null is returned.
		if (null != externalAssetsContext) {
			return externalAssetsContext.getXmlScene(context, name);
		} else {
			return null;
		}
	}
}
