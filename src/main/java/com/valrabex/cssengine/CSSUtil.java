/*
 * Resolves the CSSStyle for a view. A style is reused when one is cached on the view's
 * CSSLayout.LayoutParams or on the view itself when it is a CSSLayout. Otherwise one is built from
 * qualifier names in the view's tag and stored back in those caches. Every built style is given a
 * default-state width of "100%" when the rules set no width.
 */
package com.valrabex.cssengine;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.valrabex.cssengine.attribute.CSSWidth;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.States;
import com.valrabex.cssengine.view.CSSLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class CSSUtil {
    public static final String SPACE_STR = " ";

    /**
     * A null view is ignored. On API 16 and above the newer setBackground is used, and older
     * devices get the older setBackgroundDrawable call.
     */
    public static final void setViewBackground(View view, Drawable backgroundDrawable) {
        View v = view;
        Drawable drawable = backgroundDrawable;
        if (v == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(drawable);
        } else {
            v.setBackground(drawable);
        }
    }

    /**
     * Layout params are checked before the view's own CSSLayout status, so a CSSLayout nested in
     * another CSSLayout caches its style in its params. Views with neither get a freshly built,
     * uncached style on every call. A null view or engine returns an empty style.
     */
    public static final CSSStyle getStyleForView(CSSEngine engine, View view) {
        if (view == null || engine == null) {
            return new CSSStyle();
        }
        CSSStyle cssStyle;
        if (view.getLayoutParams() instanceof CSSLayout.LayoutParams) {
            CSSLayout.LayoutParams layoutParams = (CSSLayout.LayoutParams) view.getLayoutParams();
            cssStyle = layoutParams.getStyle();
            if (cssStyle == null) {
                cssStyle = createCssStyleForView(engine, view);
                layoutParams.setStyle(cssStyle);
            }
            return cssStyle;
        } else if (view instanceof CSSLayout) {
            CSSLayout cssLayout = (CSSLayout) view;
            CSSStyle cssStyle2 = cssLayout.getCssStyle();
            if (cssStyle2 != null) {
                return cssStyle2;
            }
            cssStyle2 = createCssStyleForView(engine, view);
            cssLayout.setCssStyle(cssStyle2);
            return cssStyle2;
        } else {
            return createCssStyleForView(engine, view);
        }
    }

    /**
     * Qualifier rules are filled in before the defaults, so the 100% width is added only when no
     * rule supplied a width.
     */
    public static final CSSStyle createCssStyleForView(CSSEngine engine, View view) {
        CSSStyle cssStyle = new CSSStyle();
        CSSViewStyle viewStyle = getViewStyle(engine, view);
        if (viewStyle != null) {
            viewStyle.update();
            viewStyle.fillStyle(cssStyle);
        }
        setupDefaultAttributes(cssStyle);
        return cssStyle;
    }

    /**
     * Creates the default-state attribute set if it is missing, so the width default always has a
     * place to go.
     */
    private static void setupDefaultAttributes(CSSStyle style) {
        Set<ICSSAttribute> defaultAtrributes = style.stateAttributes.get(States.Default.stateName);
        if (defaultAtrributes == null) {
            defaultAtrributes = new HashSet<>(1);
            style.stateAttributes.put(States.Default.stateName, defaultAtrributes);
        }
        if (!containsWidthAttribute(defaultAtrributes)) {
            CSSWidth widthAttribute = new CSSWidth();
            widthAttribute.setupValue("100%");
            defaultAtrributes.add(widthAttribute);
        }
    }

    /**
     * Matches by type, so any CSSWidth instance, whatever its value, counts as present.
     */
    private static boolean containsWidthAttribute(Set<ICSSAttribute> set) {
        if (set == null) {
            return false;
        }
        Iterator<ICSSAttribute> it = set.iterator();
        while (it.hasNext()) {
            if (it.next() instanceof CSSWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the dedicated style tag first and falls back to the generic view tag. A tag that is
     * neither a CSSViewStyle nor a String yields null.
     */
    private static final CSSViewStyle getViewStyle(CSSEngine engine, View view) {
        if (view == null) {
            return null;
        }
        Object tag = view.getTag(R.id.cssengine_tag_style);
        if (tag == null) {
            tag = view.getTag();
        }
        if (tag == null) {
            return null;
        }
        if (tag instanceof CSSViewStyle) {
            return (CSSViewStyle) tag;
        }
        if (tag instanceof String) {
            // Space-separated qualifier names; the parsed style is cached on the view
            String[] qualifiers = ((String) tag).split(SPACE_STR);
            CSSViewStyle viewStyle = new CSSViewStyle(engine);
            for (String qualifier : qualifiers) {
                viewStyle.addQualifier(qualifier);
            }
            view.setTag(R.id.cssengine_tag_style, viewStyle);
            return viewStyle;
        }
        return null;
    }
}
