// Stand-in: a type of the carrier-billing SDK's panel UI, missing from the sources; written from PanelResizer's calls.
package com.garsafen.mobile.android.ui;

import android.util.DisplayMetrics;

/**
 * The screen's size in pixels and its density, for turning the web view's sizes into pixels.
 */
public class ScreenMetrics {
    private final DisplayMetrics displayMetrics;

    public ScreenMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public int toPixels(double size) {
        return (int) Math.round(size * displayMetrics.density);
    }

    public int screenWidth() {
        return displayMetrics.widthPixels;
    }

    public int screenHeight() {
        return displayMetrics.heightPixels;
    }
}
