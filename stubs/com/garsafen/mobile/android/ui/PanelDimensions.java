// Stand-in: a type of the carrier-billing SDK's panel UI, missing from the sources; written from PanelResizer's calls.
package com.garsafen.mobile.android.ui;

/**
 * A panel's width and height in pixels.
 */
public class PanelDimensions {
    private final int width;
    private final int height;

    public PanelDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
