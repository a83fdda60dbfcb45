package com.valrabex.cssengine;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.Qualifier;
import com.valrabex.cssengine.view.CSSLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Holds the rules of the style sheets loaded into it and applies them to views. A view takes part
 * through its selectors: a space-separated string of "#id", ".class" or tag names in its tag (or
 * under R.id.cssengine_tag_style).
 */
public class CSSEngine {

    /** Design height of the screen's smaller side in CSS units; 0 means one unit per dip. */
    public static int fixedScaleHeight = 0;

    /** Factor applied to font sizes on top of the unit scale. */
    public static float textScaleHeight = 1.0f;

    private static final CSSAssetsContextDefaultWrapper assetsContext = new CSSAssetsContextDefaultWrapper();

    private final Map<String, List<Qualifier>> qualifiers = new HashMap<>();

    public static void setAssetsContext(CSSAssetsContext context) {
        assetsContext.setAssetsContext(context);
    }

    public static CSSAssetsContext assetsContext() {
        return assetsContext;
    }

    /** Pixels per CSS unit. */
    public static float getScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (fixedScaleHeight > 0) {
            return Math.min(metrics.widthPixels, metrics.heightPixels) / (float) fixedScaleHeight;
        }
        return metrics.density;
    }

    /**
     * Adds the rules of a style sheet found through the assets context; rules loaded later win.
     *
     * @throws NoSuchElementException when no such style sheet exists
     */
    public void loadFromAssetsContext(Context context, String path) {
        Collection<Qualifier> loaded = assetsContext.getCss(context, path);
        if (loaded == null) {
            throw new NoSuchElementException("CSS file not found - " + path);
        }
        load(loaded);
    }

    public void load(Collection<Qualifier> loaded) {
        for (Qualifier qualifier : loaded) {
            List<Qualifier> list = qualifiers.get(qualifier.getName());
            if (list == null) {
                list = new ArrayList<>();
                qualifiers.put(qualifier.getName(), list);
            }
            list.add(qualifier);
        }
    }

    public List<Qualifier> getQualifiers(String name) {
        List<Qualifier> list = qualifiers.get(name);
        return list == null ? Collections.<Qualifier>emptyList() : list;
    }

    public void applyToHierarchy(View view) {
        if (view == null) {
            return;
        }
        apply(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyToHierarchy(group.getChildAt(i));
            }
        }
    }

    /**
     * Builds the view's style anew from the rules loaded now, keeps it where its CSSLayout finds
     * it, and applies it. Views without selectors are left as they are.
     */
    public void apply(View view) {
        if (view.getTag(R.id.cssengine_tag_style) == null && !(view.getTag() instanceof String)
                && !(view.getTag() instanceof CSSViewStyle)) {
            return;
        }
        CSSStyle style = CSSUtil.createCssStyleForView(this, view);
        if (view.getLayoutParams() instanceof CSSLayout.LayoutParams) {
            ((CSSLayout.LayoutParams) view.getLayoutParams()).setStyle(style);
        }
        if (view instanceof CSSLayout) {
            ((CSSLayout) view).setCssStyle(style);
        }
        style.applyTo(view);
        view.requestLayout();
    }
}
