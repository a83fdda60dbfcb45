package com.valrabex.cssengine.attribute;

import android.content.Context;

import com.valrabex.cssengine.CSSEngine;

/**
 * A CSS length: units ("12", "12px", scaled by CSSEngine.getScale), a percentage of the parent
 * ("50%"), "auto" (the content's size) or "center" (a position centring the view).
 */
public class CSSDimension implements Cloneable {

    public enum Unit {
        UNITS, PERCENT, AUTO, CENTER
    }

    private float value;
    private Unit unit;

    public CSSDimension(float value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public static CSSDimension parse(String text) {
        String value = text.trim().toLowerCase();
        if ("auto".equals(value)) {
            return new CSSDimension(0, Unit.AUTO);
        }
        if ("center".equals(value)) {
            return new CSSDimension(0, Unit.CENTER);
        }
        Unit unit = Unit.UNITS;
        if (value.endsWith("%")) {
            unit = Unit.PERCENT;
            value = value.substring(0, value.length() - 1);
        } else if (value.endsWith("px") || value.endsWith("pt") || value.endsWith("dp")) {
            value = value.substring(0, value.length() - 2);
        }
        try {
            return new CSSDimension(Float.parseFloat(value.trim()), unit);
        } catch (NumberFormatException e) {
            return new CSSDimension(0, Unit.AUTO);
        }
    }

    public float getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    /** Pixels against the parent's size in pixels; AUTO and CENTER give -1. */
    public int toPixels(Context context, int parentSize) {
        switch (unit) {
            case PERCENT:
                return Math.round(parentSize * value / 100f);
            case UNITS:
                return Math.round(value * CSSEngine.getScale(context));
            default:
                return -1;
        }
    }

    @Override
    public CSSDimension clone() {
        return new CSSDimension(value, unit);
    }

    @Override
    public String toString() {
        return unit == Unit.PERCENT ? value + "%" : unit == Unit.UNITS ? String.valueOf(value) : unit.name().toLowerCase();
    }
}
