package co.midalor.xmlscene.attr;

/**
 * Order in which the attributes of one element are applied: High first, Low last.
 */
public enum AttributePriority {
	High, Normal, Low
}
