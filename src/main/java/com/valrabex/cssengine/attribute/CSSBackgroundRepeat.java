package com.valrabex.cssengine.attribute;

/**
 * The values of background-repeat.
 */
public final class CSSBackgroundRepeat {

    public enum TileMode {
        Fill, NoRepeat, RepeatX, RepeatY, Repeat
    }

    private CSSBackgroundRepeat() {
    }

    /** "repeat", "repeat-x", "repeat-y", "no-repeat"; anything else stretches the image. */
    public static TileMode parse(String value) {
        String v = value.trim().toLowerCase();
        if ("repeat".equals(v)) {
            return TileMode.Repeat;
        }
        if ("repeat-x".equals(v)) {
            return TileMode.RepeatX;
        }
        if ("repeat-y".equals(v)) {
            return TileMode.RepeatY;
        }
        if ("no-repeat".equals(v)) {
            return TileMode.NoRepeat;
        }
        return TileMode.Fill;
    }
}
