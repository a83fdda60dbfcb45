package com.valrabex.cssengine.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.valrabex.cssengine.attribute.CSSDimension;

/**
 * A background image drawn at the size and position CSS gives (background-size,
 * background-position), against the view's bounds; without them it fills the bounds.
 */
public class CSSBitmapDrawable extends BitmapDrawable {
    private final Resources resources;
    private CSSDimension width;
    private CSSDimension height;
    private CSSDimension positionX;
    private CSSDimension positionY;

    public CSSBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
        this.resources = resources;
    }

    public void setSize(CSSDimension width, CSSDimension height) {
        this.width = width;
        this.height = height;
    }

    public void setPosition(CSSDimension positionX, CSSDimension positionY) {
        this.positionX = positionX;
        this.positionY = positionY;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        boolean tiled = getTileModeX() != null || getTileModeY() != null;
        if (bitmap == null || tiled || (width == null && height == null && positionX == null && positionY == null)) {
            super.draw(canvas);
            return;
        }
        Rect bounds = getBounds();
        int w = pixels(width, bounds.width(), bounds.width());
        int h = pixels(height, bounds.height(), bounds.height());
        int x = bounds.left + offset(positionX, bounds.width(), w);
        int y = bounds.top + offset(positionY, bounds.height(), h);
        canvas.drawBitmap(bitmap, null, new Rect(x, y, x + w, y + h), getPaint());
    }

    private int pixels(CSSDimension dimension, int boundsSize, int auto) {
        if (dimension == null) {
            return auto;
        }
        float scale = resources.getDisplayMetrics().density;
        switch (dimension.getUnit()) {
            case PERCENT:
                return Math.round(boundsSize * dimension.getValue() / 100f);
            case UNITS:
                return Math.round(dimension.getValue() * scale);
            default:
                return auto;
        }
    }

    private int offset(CSSDimension dimension, int boundsSize, int size) {
        if (dimension == null) {
            return 0;
        }
        if (dimension.getUnit() == CSSDimension.Unit.CENTER) {
            return (boundsSize - size) / 2;
        }
        if (dimension.getUnit() == CSSDimension.Unit.PERCENT) {
            return Math.round((boundsSize - size) * dimension.getValue() / 100f);
        }
        return pixels(dimension, boundsSize, 0);
    }
}
