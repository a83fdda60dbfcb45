/*
 * A CSS background attribute that holds either a color or an image asset path, plus optional size,
 * position and tile mode. setupValue parses a raw CSS value into color or path, override merges
 * the set fields onto another instance, and applyTo turns the result into a Drawable for a view's
 * background. Image backgrounds are loaded through CSSEngine's assets context and wrapped in
 * CSSBitmapDrawable so that size and position can be applied.
 */
package com.valrabex.cssengine.attribute;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.CSSUtil;
import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.drawable.CSSBitmapDrawable;
import com.valrabex.cssengine.style.CSSStyle;

public class CSSBackground implements ICSSAttribute {
    /**
     * Sentinel meaning "no color set"; the clone, override and applyTo methods all compare against
     * it.
     */
    public static final int COLOR_DEFAULT_VALUE = Integer.MIN_VALUE;
    public static final CSSBackgroundRepeat.TileMode TILE_MODE_DEFAULT_VALUE = CSSBackgroundRepeat.TileMode.Repeat;
    private static final String blankStr = "";
    private CSSDimension height;
    private String path;
    private CSSDimension positionX;
    private CSSDimension positionY;
    private CSSDimension width;
    private Integer color = Integer.valueOf(COLOR_DEFAULT_VALUE);
    /**
     * Starts as Repeat, so a new background tiles in both directions unless told otherwise.
     */
    private CSSBackgroundRepeat.TileMode tileMode = TILE_MODE_DEFAULT_VALUE;

    public enum Repeat {
        BOTH,
        X,
        Y,
        NO
    }

    /**
     * Position dimensions are cloned, while width, height, path and color are shared with the
     * original.
     */
    public CSSBackground clone() {
        CSSBackground clone = new CSSBackground();
        if (this.width != null) {
            clone.width = this.width;
        }
        if (this.height != null) {
            clone.height = this.height;
        }
        if (this.tileMode != null) {
            clone.tileMode = this.tileMode;
        }
        if (this.color.intValue() != COLOR_DEFAULT_VALUE) {
            clone.color = this.color;
        }
        if (this.path != null) {
            clone.path = this.path;
        }
        if (this.positionX != null) {
            clone.positionX = this.positionX.clone();
        }
        if (this.positionY != null) {
            clone.positionY = this.positionY.clone();
        }
        return clone;
    }

    public CSSBackground repeat(CSSBackgroundRepeat.TileMode tile) {
        this.tileMode = tile;
        return this;
    }

    public String getValue() {
        // Joins width and height with a single space using their string forms.
        return new StringBuilder(String.valueOf(String.valueOf(this.width))).append(" ").append(String.valueOf(this.height)).toString();
    }

    /**
     * When both are set and the bitmap loads, the image drawable replaces the color drawable. If
     * the bitmap fails to load, the color drawable is kept. In the layout editor a color is
     * applied directly and the method returns early, while a path alone applies nothing there.
     */
    public void applyTo(CSSStyle style, View view) {
        Drawable drawable = null;
        if (this.color.intValue() != COLOR_DEFAULT_VALUE) {
            if (view.isInEditMode()) {
                view.setBackgroundColor(this.color.intValue());
                return;
            }
            drawable = new ColorDrawable(this.color.intValue());
        }
        if (this.path != null) {
            if (view.isInEditMode()) {
                return;
            }
            Bitmap bitmap = CSSEngine.assetsContext().getImage(view.getContext(), this.path);
            if (bitmap != null) {
                drawable = new CSSBitmapDrawable(view.getContext().getResources(), bitmap);
            }
        }
        // Tiling applies only to bitmap drawables. Fill leaves the drawable unchanged, and
        // NoRepeat clears tiling on both axes.
        if (this.tileMode != null && (drawable instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            switch (this.tileMode) {
                case Fill:
                    break;
                case NoRepeat:
                    bitmapDrawable.setTileModeXY(null, null);
                    break;
                case RepeatX:
                    bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                    break;
                case RepeatY:
                    bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
                    break;
                case Repeat:
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    break;
                default:
                    bitmapDrawable.setGravity(119);
                    break;
            }
        }
        if (drawable == null) {
            return;
        }
        // Only CSSBitmapDrawable supports CSS size and position, so plain color drawables skip
        // this step.
        if (drawable instanceof CSSBitmapDrawable) {
            CSSBitmapDrawable cdrawable = (CSSBitmapDrawable) drawable;
            cdrawable.setSize(this.width, this.height);
            cdrawable.setPosition(this.positionX, this.positionY);
        }
        CSSUtil.setViewBackground(view, drawable);
    }

    /**
     * A null or empty value leaves the fields unchanged. "#ff0000" parses as a color and clears
     * the path. "url(../img/bg.png)" makes parseColor throw, and the text is then stripped to the
     * path "img/bg.png" while the color is reset to the sentinel.
     */
    public void setupValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                this.color = Integer.valueOf(Color.parseColor(value));
                this.path = null;
            } catch (IllegalArgumentException e) {
                this.path = value.replace("url(", blankStr).replace(")", blankStr).replace("../", blankStr);
                this.color = Integer.valueOf(COLOR_DEFAULT_VALUE);
            }
        }
    }

    /**
     * Copies this instance's set fields onto the argument, so the argument ends up with this one's
     * values wherever they exist. Passing anything other than a CSSBackground throws
     * ClassCastException.
     */
    public void override(ICSSAttribute toOverride) {
        CSSBackground attribute = (CSSBackground) toOverride;
        if (this.width != null) {
            attribute.width = this.width;
        }
        if (this.height != null) {
            attribute.height = this.height;
        }
        if (this.positionX != null) {
            attribute.positionX = this.positionX;
        }
        if (this.positionY != null) {
            attribute.positionY = this.positionY;
        }
        if (this.tileMode != null) {
            attribute.tileMode = this.tileMode;
        }
        if (this.color.intValue() != COLOR_DEFAULT_VALUE) {
            attribute.color = this.color;
        }
        if (this.path != null) {
            attribute.path = this.path;
        }
    }

    /**
     * Backgrounds do not affect measurement or layout, so this and adjustLayout do nothing.
     */
    public void adjustMeasure(View view, CSSMeasureParams param) {
    }

    public void adjustLayout(View view, CSSStyle style) {
    }

    public CSSBackgroundRepeat.TileMode getTileMode() {
        return this.tileMode;
    }

    public Integer getColor() {
        return this.color;
    }

    public String getPath() {
        return this.path;
    }

    public CSSDimension getPositionX() {
        return this.positionX;
    }

    public CSSDimension getPositionY() {
        return this.positionY;
    }

    public CSSDimension getWidth() {
        return this.width;
    }

    public CSSDimension getHeight() {
        return this.height;
    }

    public void setTileMode(CSSBackgroundRepeat.TileMode tileMode) {
        this.tileMode = tileMode;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPositionX(CSSDimension positionX) {
        this.positionX = positionX;
    }

    public void setPositionY(CSSDimension positionY) {
        this.positionY = positionY;
    }

    public void setWidth(CSSDimension width) {
        this.width = width;
    }

    public void setHeight(CSSDimension height) {
        this.height = height;
    }

    /**
     * Stores both offsets as given. applyTo passes them to the bitmap drawable, and only that
     * drawable type reads them.
     */
    public void position(CSSDimension x, CSSDimension y) {
        this.positionX = x;
        this.positionY = y;
    }

    public void setSize(CSSDimension width, CSSDimension height) {
        this.width = width;
        this.height = height;
    }
}
