package co.midalor.xmlscene.attr.dimention;

/**
 * The width or the height of a view.
 */
public class PSizeDimension extends PDimension {

	public PSizeDimension(DimensionType type) {
		super(type);
	}

	public PSizeDimension(DimensionType type, float value) {
		super(type, value, false, false);
	}

	public PSizeDimension(PDimension dimension) {
		super(dimension.type, dimension.value, dimension.isPercent, dimension.basedOnParentSize);
	}
}
