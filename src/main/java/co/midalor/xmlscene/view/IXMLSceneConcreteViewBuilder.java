package co.midalor.xmlscene.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;

import java.util.Collection;

/**
 * Makes the view of one element of a scene (one per element and build), given the element's
 * attributes; registered under an XML tag in LayoutFactory.
 */
public interface IXMLSceneConcreteViewBuilder<T extends View> {

	Collection<IXMLSceneAttribute> getAttributes();

	void addAttribute(IXMLSceneAttribute attribute);

	PSizeDimension getWidth();

	void setWidth(PSizeDimension width);

	PSizeDimension getHeight();

	void setHeight(PSizeDimension height);

	View getParentView();

	IXMLSceneConcreteViewBuilder getParentBuilder();

	void setParent(IXMLSceneConcreteViewBuilder parentBuilder, ViewGroup parentView);

	/** Resolves the tap names of this element and of its children. */
	IOnTapListenerProvider getOnTapListenerProvider();

	void setOnTapListenerProvider(IOnTapListenerProvider provider);

	IAssetsContext getAssetsContext();

	void setAssetsContext(IAssetsContext assetsContext);

	IViewLayoutStrategy getLayoutStrategy();

	void setLayoutStrategy(IViewLayoutStrategy layoutStrategy);

	/** Creates the view, with layout params from the builder's size. */
	T createView(Context context);

	/** Called once the children are built and added; places them. */
	void onChildrenBuilt(BuildingResult result);

	BuildingResult getBuildingResult();

	void setBuildingResult(BuildingResult result);
}
