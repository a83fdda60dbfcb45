package co.midalor.xmlscene.attr.autoresize_mask;

/**
 * Which parts of a view follow a change of its parent's size.
 */
public enum AutoresizingMask {
	None(0),
	FlexibleLeftMargin(1),
	FlexibleWidth(1 << 1),
	FlexibleRightMargin(1 << 2),
	FlexibleTopMargin(1 << 3),
	FlexibleHeight(1 << 4),
	FlexibleBottomMargin(1 << 5);

	public final int maskFlag;

	AutoresizingMask(int maskFlag) {
		this.maskFlag = maskFlag;
	}

	public int setFlag(int maskBitmap) {
		return maskBitmap | maskFlag;
	}

	public boolean isSet(int maskBitmap) {
		return (maskBitmap & maskFlag) != 0;
	}
}
