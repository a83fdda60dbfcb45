package co.midalor.xmlscene.view;

import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed element of a scene XML file: its tag, its attributes (read through LayoutFactory when
 * built) and its child elements. A parsed scene can be built any number of times; each build
 * makes new concrete builders and views.
 */
public class XMLSceneViewBuilder {

	private static final String TAG = "XMLSceneViewBuilder";

	private static final Comparator<IXMLSceneAttribute> PRIORITY_ORDER = new Comparator<IXMLSceneAttribute>() {
		@Override
		public int compare(IXMLSceneAttribute a, IXMLSceneAttribute b) {
			return priority(a).compareTo(priority(b));
		}
	};

	private final String viewName;
	private final Map<String, String> attributeValues = new LinkedHashMap<String, String>();
	private List<IXMLSceneAttribute> attributes;
	private final List<XMLSceneViewBuilder> children = new ArrayList<XMLSceneViewBuilder>();
	private IAssetsContext assetsContext;

	public XMLSceneViewBuilder(String viewName, IAssetsContext assetsContext) {
		this.viewName = viewName;
		this.assetsContext = assetsContext;
	}

	/**
	 * Parses a scene file; the root element and its descendants become a tree of builders.
	 */
	public static XMLSceneViewBuilder parse(InputStream inputStream, IAssetsContext assetsContext)
			throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		XMLSceneViewBuilder root = null;
		ArrayList<XMLSceneViewBuilder> stack = new ArrayList<XMLSceneViewBuilder>();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				XMLSceneViewBuilder node = new XMLSceneViewBuilder(parser.getName(), assetsContext);
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					node.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				if (stack.isEmpty()) {
					root = node;
				} else {
					stack.get(stack.size() - 1).children.add(node);
				}
				stack.add(node);
			} else if (event == XmlPullParser.END_TAG) {
				stack.remove(stack.size() - 1);
			}
		}
		return root;
	}

	public void addAttribute(String name, String value) {
		attributeValues.put(name, value);
		attributes = null;
	}

	/**
	 * New attribute objects for the element's attributes, made by the classes registered now in
	 * LayoutFactory; unknown attributes are skipped.
	 */
	private List<IXMLSceneAttribute> createAttributes() {
		List<IXMLSceneAttribute> created = new ArrayList<IXMLSceneAttribute>();
		for (Map.Entry<String, String> entry : attributeValues.entrySet()) {
			IXMLSceneAttribute attribute = LayoutFactory.createAttribute(entry.getKey(), entry.getValue());
			if (attribute != null) {
				created.add(attribute);
			} else {
				Log.w(TAG, "Unknown attribute " + entry.getKey() + " of <" + viewName + ">");
			}
		}
		return created;
	}

	public String getViewName() {
		return viewName;
	}

	public Collection<IXMLSceneAttribute> getAttributes() {
		if (attributes == null) {
			attributes = createAttributes();
		}
		return attributes;
	}

	public String getAttributeValue(String name) {
		return attributeValues.get(name);
	}

	public IAssetsContext getAssetsContext() {
		return assetsContext;
	}

	public void setAssetsContext(IAssetsContext assetsContext) {
		this.assetsContext = assetsContext;
		for (XMLSceneViewBuilder child : children) {
			child.setAssetsContext(assetsContext);
		}
	}

	/**
	 * Builds this element with the given concrete builder (the scene's root builder) and its
	 * children with the builders registered for their tags. The result's view is not added to
	 * parentView; parentView only serves as the parent its size depends on.
	 */
	public BuildingResult build(Context context, IXMLSceneConcreteViewBuilder concreteBuilder, ViewGroup parentView) {
		return build(context, concreteBuilder, null, parentView);
	}

	/**
	 * Builds this element with the builder registered for its tag (e.g. a list item).
	 */
	public BuildingResult build(Context context, ViewGroup parentView) {
		IXMLSceneConcreteViewBuilder concreteBuilder = LayoutFactory.createConcreteBuilder(viewName);
		if (concreteBuilder == null) {
			return null;
		}
		return build(context, concreteBuilder, null, parentView);
	}

	@SuppressWarnings("unchecked")
	private BuildingResult build(Context context, IXMLSceneConcreteViewBuilder concreteBuilder,
			IXMLSceneConcreteViewBuilder parentBuilder, ViewGroup parentView) {
		concreteBuilder.setParent(parentBuilder, parentView);
		concreteBuilder.setAssetsContext(assetsContext);
		if (parentBuilder != null) {
			concreteBuilder.setOnTapListenerProvider(parentBuilder.getOnTapListenerProvider());
		}

		// Each build gets its own attribute objects, as they keep per-view state.
		List<IXMLSceneAttribute> sorted = createAttributes();
		Collections.sort(sorted, PRIORITY_ORDER);
		for (IXMLSceneAttribute attribute : sorted) {
			attribute.apply(context, this);
			concreteBuilder.addAttribute(attribute);
		}
		for (IXMLSceneAttribute attribute : sorted) {
			attribute.onPreBuildView(context, concreteBuilder, parentBuilder);
		}

		View view = concreteBuilder.createView(context);
		BuildingResult result = new BuildingResult(view, concreteBuilder);
		concreteBuilder.setBuildingResult(result);
		for (IXMLSceneAttribute attribute : sorted) {
			attribute.apply(result);
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (XMLSceneViewBuilder child : children) {
				IXMLSceneConcreteViewBuilder childBuilder = LayoutFactory.createConcreteBuilder(child.viewName);
				if (childBuilder == null) {
					Log.w(TAG, "No builder for <" + child.viewName + ">");
					continue;
				}
				BuildingResult childResult = child.build(context, childBuilder, concreteBuilder, group);
				group.addView(childResult.view);
				result.children.add(childResult);
			}
		}
		concreteBuilder.onChildrenBuilt(result);
		return result;
	}

	private static AttributePriority priority(IXMLSceneAttribute attribute) {
		return attribute instanceof IXMLScenePrioritizedAttribute
				? ((IXMLScenePrioritizedAttribute) attribute).getPriority() : AttributePriority.Normal;
	}
}
