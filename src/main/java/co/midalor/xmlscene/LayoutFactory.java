package co.midalor.xmlscene;

import android.content.Context;
import android.util.Log;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PAutoresizingMaskAttribute;
import co.midalor.xmlscene.attr.impl.PHiddenAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.attr.impl.PImageAttribute;
import co.midalor.xmlscene.attr.impl.PLayoutAttribute;
import co.midalor.xmlscene.attr.impl.POnTapAttribute;
import co.midalor.xmlscene.attr.impl.PPlaceholderAttribute;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;
import co.midalor.xmlscene.attr.impl.PTextAligmentAttribute;
import co.midalor.xmlscene.attr.impl.PTextAttribute;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PButtonBuilder;
import co.midalor.xmlscene.view.impl.PImageViewBuilder;
import co.midalor.xmlscene.view.impl.PLabelViewBuilder;
import co.midalor.xmlscene.view.impl.PProgressBarBuilder;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;
import co.midalor.xmlscene.view.impl.PTextFieldBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The XML vocabulary of scenes: which concrete builder makes each tag and which attribute class
 * reads each attribute. The SDK adds its own tags and attributes (custom ones replace built-in ones
 * of the same name). Also reads scene files into XMLSceneViewBuilders.
 */
public class LayoutFactory {

	private static final String TAG = "LayoutFactory";

	private static final Map<String, Class<? extends IXMLSceneConcreteViewBuilder>> viewBuilders =
			new HashMap<String, Class<? extends IXMLSceneConcreteViewBuilder>>();

	private static final Map<String, Class<? extends IXMLSceneAttribute>> attributes =
			new HashMap<String, Class<? extends IXMLSceneAttribute>>();

	static {
		viewBuilders.put("scene", PRelativeLayoutBuilder.class);
		viewBuilders.put("view", PRelativeLayoutBuilder.class);
		viewBuilders.put("label", PLabelViewBuilder.class);
		viewBuilders.put("button", PButtonBuilder.class);
		viewBuilders.put("image", PImageViewBuilder.class);
		viewBuilders.put("textfield", PTextFieldBuilder.class);
		viewBuilders.put("progress", PProgressBarBuilder.class);

		attributes.put("id", PIdAttribute.class);
		attributes.put("size", PSizeAttribute.class);
		attributes.put("text", PTextAttribute.class);
		attributes.put("placeholder", PPlaceholderAttribute.class);
		attributes.put("textAlignment", PTextAligmentAttribute.class);
		attributes.put("image", PImageAttribute.class);
		attributes.put("hidden", PHiddenAttribute.class);
		attributes.put("layout", PLayoutAttribute.class);
		attributes.put("autoresizingMask", PAutoresizingMaskAttribute.class);
		attributes.put(XMLSceneGlobalConstants.ON_TAP_ATTRIBUTE_NAME, POnTapAttribute.class);
	}

	public static void addCustomViewBuilder(String tag, Class<? extends IXMLSceneConcreteViewBuilder> builderClass) {
		synchronized (viewBuilders) {
			viewBuilders.put(tag, builderClass);
		}
	}

	public static void addCustomViewAttribute(String name, Class<? extends IXMLSceneAttribute> attributeClass) {
		synchronized (attributes) {
			attributes.put(name, attributeClass);
		}
	}

	/** A new concrete builder for the tag, or null for a tag nobody registered. */
	public static IXMLSceneConcreteViewBuilder createConcreteBuilder(String tag) {
		Class<? extends IXMLSceneConcreteViewBuilder> builderClass;
		synchronized (viewBuilders) {
			builderClass = viewBuilders.get(tag);
		}
		return builderClass == null ? null : newInstance(builderClass);
	}

	/** A new attribute holding the value, or null for an unknown attribute name. */
	public static IXMLSceneAttribute createAttribute(String name, String value) {
		Class<? extends IXMLSceneAttribute> attributeClass;
		synchronized (attributes) {
			attributeClass = attributes.get(name);
		}
		if (attributeClass == null) {
			return null;
		}
		IXMLSceneAttribute attribute = newInstance(attributeClass);
		attribute.setupValue(value);
		return attribute;
	}

	private static <T> T newInstance(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException("Cannot create " + clazz.getName(), e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot create " + clazz.getName(), e);
		}
	}

	/**
	 * The parsed scene of that name from the assets context, or, if it has no parsed form, read
	 * from its file; null when there is no such scene or it cannot be read.
	 */
	public XMLSceneViewBuilder createViewBuilder(Context context, String sceneName, IAssetsContext assetsContext) {
		XMLSceneViewBuilder builder = assetsContext.getXmlScene(context, sceneName);
		if (builder != null) {
			return builder;
		}
		InputStream is = assetsContext.getFile(context, sceneName);
		if (is == null) {
			return null;
		}
		try {
			return XMLSceneViewBuilder.parse(is, assetsContext);
		} catch (Exception e) {
			Log.e(TAG, "Cannot parse scene " + sceneName, e);
			return null;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
