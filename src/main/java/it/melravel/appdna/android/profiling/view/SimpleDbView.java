package it.melravel.appdna.android.profiling.view;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a view of a collection of SimpleDB Attributes.
 * <p>
 * An attribute-based view is one which takes an arbitrary
 * # of attributes and stores them in a
 * <code>(name, value)</code>-based Map, which can
 * then be rendered into request parameters.
 * </p>
 */
public abstract class SimpleDbView {
	/**
	 * Provides a simple aggregate for multiple
	 * {@link SimpleDbView} sources.
	 */
	public static class Aggregate extends SimpleDbView {
		private final Map<String, String>					aggregatedAttributes;
		
		private Aggregate(Map<String, String> aggregatedAttributes) {
			this.aggregatedAttributes = aggregatedAttributes;
		}
		
		@Override
		protected void renderInto(Map<String, String> attributeMap) {
			// Already flattened at construction, so rendering is only a copy.
			attributeMap.putAll(aggregatedAttributes);
		}
		
		@Override
		protected Aggregate render() {
			return this;
		}

		/**
		 * Children render into one map in iteration order; a later child overwrites an earlier
		 * child's value for the same attribute name.
		 */
		public static Aggregate aggregateMultiple(Collection<SimpleDbView> children) {
			Map<String, String> flattenedMap = new HashMap<String, String>();

			for (SimpleDbView child: children) {
				child.renderInto(flattenedMap);
			}

			// Wrapped as unmodifiable so later changes cannot reach the aggregate through this
			// map.
			return new Aggregate(Collections.unmodifiableMap(flattenedMap));
		}

		public void storeToRequestParams(Map<String, String> requestParams) {
			// Indices start at 1. Their pairing with names follows HashMap iteration order, which
			// is not stable across runs.
			int attrIndex = 1;
			for (Map.Entry<String, String> attr : aggregatedAttributes.entrySet())
			{
				requestParams.put("Attribute." + attrIndex + ".Name", attr.getKey());
				requestParams.put("Attribute." + attrIndex + ".Value", attr.getValue());
				++attrIndex;
			}
		}
	}

	/**
	 * The map filled here is not the one returned; the result comes from aggregateMultiple, which
	 * renders this view again.
	 */
	protected Aggregate render() {
		Map<String, String> attributeMap = new HashMap<String, String>();
		this.renderInto(attributeMap);

		return Aggregate.aggregateMultiple(Collections.singleton(this));
	}
	
	/**
	 * Writes out a list of Attributes into the supplied <code>attributeMap</code>.
	 * @param attributeMap The output attribute map.
	 */
	protected abstract void renderInto(Map<String, String> attributeMap);
}
