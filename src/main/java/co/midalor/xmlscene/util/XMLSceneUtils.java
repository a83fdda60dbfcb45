/*
 * Static helpers and process-wide settings for scene views. A view's scene id is kept as a view
 * tag under one fixed key: setIdToView writes it, and findXMLViewById and getId(View) read it
 * back, while getId(builder) takes the id from the builder's PIdAttribute instead. The public
 * static fields are mutable globals, so changing them affects every view built afterwards that
 * reads them.
 */
package co.midalor.xmlscene.util;

import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

import java.util.Collection;

public final class XMLSceneUtils {
	
	/** Scale mode */
	public static enum ScaleMode {DIPS, FIXED}
	
	/** default scale mode */
	public static ScaleMode scaleMode = ScaleMode.FIXED;
	
	/** scale height when using FIXED scale mode */
	public static int fixedScaleHeight = 0;
	
	/** text height when using DIPS scale mode */
	public static float textScaleHeight = 16f / 25;
	
	public static enum TextViewMode {DEFAULT, NOPADDING}
	public static TextViewMode textViewMode = TextViewMode.DEFAULT;
	
	/**
	 * Searches depth-first in pre-order, checking the root before its children, and returns the
	 * first view whose tag equals id by equals; a null root or id, or no match, gives null.
	 */
	public static View findXMLViewById(View root, Object id) {
		if(root == null || id == null)
			return null;
		Object attrValue = root.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);
		if(attrValue != null && attrValue.equals(id))
			return root;
		else {
			if(root instanceof ViewGroup) {
				ViewGroup rootVG = (ViewGroup) root;
				for(int i=0; i<rootVG.getChildCount(); i++) {
					View view = findXMLViewById(rootVG.getChildAt(i), id);
					if(view != null) {
						return view;
					}
				}
			}
		}
		return null;
	}
	
	public static void setIdToView(View view, Object id) {
		if(view == null)
			return;
		view.setTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY, id);
	}
	
	/**
	 * Returns the value of the first PIdAttribute among the builder's attributes, or null if there
	 * is none.
	 */
	public static String getId(final IXMLSceneConcreteViewBuilder builder) {
		for(IXMLSceneAttribute attr : (Collection<IXMLSceneAttribute>) builder.getAttributes()) {
			if(attr instanceof PIdAttribute)
				return ((PIdAttribute) attr).getValue();
		}
		return null;
	}
	
	public static String getId(final View view) {
		if(view == null)
			return null;
		Object tag = view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);
		if(tag instanceof String)
			return (String) tag;
		return null;
	}
}
