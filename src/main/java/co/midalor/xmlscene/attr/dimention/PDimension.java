package co.midalor.xmlscene.attr.dimention;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import co.midalor.xmlscene.util.XMLSceneUtils;

/**
 * One dimension of an XML attribute: a length in scene units, a percentage of the parent
 * ("50%"), or, with a leading '@', an offset from the parent's size ("@-20"). A negative plain
 * value stands for the whole parent.
 */
public class PDimension {

	public enum DimensionType {
		WIDTH, HEIGHT, X, Y
	}

	public final DimensionType type;
	public float value;
	public boolean isPercent;
	public boolean basedOnParentSize;

	public PDimension(DimensionType type) {
		this(type, 0, false, false);
	}

	public PDimension(DimensionType type, float value, boolean isPercent, boolean basedOnParentSize) {
		this.type = type;
		this.value = value;
		this.isPercent = isPercent;
		this.basedOnParentSize = basedOnParentSize;
	}

	/** True when the pixel value can only be known from the parent's size. */
	public boolean isRelative() {
		return isPercent || basedOnParentSize;
	}

	/**
	 * The size for layout params: MATCH_PARENT for a negative plain value or a relative one (which
	 * the layout resolves later), else the scaled value.
	 */
	public int toLayoutSize(Context context) {
		if (isRelative() || value < 0) {
			return ViewGroup.LayoutParams.MATCH_PARENT;
		}
		return Math.round(value * getScale(context));
	}

	/** Pixels against the parent's size in pixels. */
	public int toPixels(Context context, int parentSize) {
		if (isPercent) {
			return Math.round(parentSize * value / 100f);
		}
		if (basedOnParentSize) {
			return parentSize + Math.round(value * getScale(context));
		}
		if (value < 0) {
			return parentSize;
		}
		return Math.round(value * getScale(context));
	}

	/**
	 * Pixels per scene unit: in FIXED mode the screen's smaller side spans fixedScaleHeight units;
	 * otherwise one unit is one dip.
	 */
	public static float getScale(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (XMLSceneUtils.scaleMode == XMLSceneUtils.ScaleMode.FIXED && XMLSceneUtils.fixedScaleHeight > 0) {
			return Math.min(metrics.widthPixels, metrics.heightPixels) / (float) XMLSceneUtils.fixedScaleHeight;
		}
		return metrics.density;
	}

	@Override
	public String toString() {
		return (basedOnParentSize ? "@" : "") + value + (isPercent ? "%" : "");
	}
}
