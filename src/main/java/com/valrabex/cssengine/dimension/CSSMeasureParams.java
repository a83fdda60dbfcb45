package com.valrabex.cssengine.dimension;

/**
 * What a CSSLayout knows while it measures one child: the parent's size, and the child's size and
 * position, which the child's CSS attributes may change. A size is in pixels or one of
 * MATCH_PARENT (-1) and WRAP_CONTENT (-2).
 */
public class CSSMeasureParams {
    public final int parentWidth;
    public final int parentHeight;
    public int width;
    public int height;
    public int left;
    public int top;
    public boolean centerHorizontal;
    public boolean centerVertical;

    public CSSMeasureParams(int parentWidth, int parentHeight, int width, int height, int left, int top) {
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
    }
}
