package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.layout.IViewLayoutStrategy;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Common part of the concrete builders: the element's attributes, size, parent, tap listener
 * provider and layout strategy. Subclasses make the view itself.
 */
public abstract class AbsPViewBuilder<T extends View> implements IXMLSceneConcreteViewBuilder<T> {

	private final ArrayList<IXMLSceneAttribute> attributes = new ArrayList<IXMLSceneAttribute>();
	private PSizeDimension width;
	private PSizeDimension height;
	private View parentView;
	private IXMLSceneConcreteViewBuilder parentBuilder;
	private IOnTapListenerProvider onTapListenerProvider;
	private IAssetsContext assetsContext;
	private IViewLayoutStrategy layoutStrategy;
	private BuildingResult buildingResult;

	protected abstract T createNewView(Context context);

	@Override
	public T createView(Context context) {
		T view = createNewView(context);
		view.setLayoutParams(createLayoutParams(context));
		return view;
	}

	/**
	 * Sizes from the size attribute; a relative size is kept for the layout to resolve, a missing
	 * one wraps the content.
	 */
	protected PCustomLayout.LayoutParams createLayoutParams(Context context) {
		int w = width != null ? width.toLayoutSize(context) : ViewGroup.LayoutParams.WRAP_CONTENT;
		int h = height != null ? height.toLayoutSize(context) : ViewGroup.LayoutParams.WRAP_CONTENT;
		PCustomLayout.LayoutParams params = new PCustomLayout.LayoutParams(w, h);
		if (width != null && width.isRelative()) {
			params.widthDimension = width;
		}
		if (height != null && height.isRelative()) {
			params.heightDimension = height;
		}
		return params;
	}

	@Override
	public void onChildrenBuilt(BuildingResult result) {
		if (layoutStrategy != null) {
			layoutStrategy.apply(result.view, result.children);
		}
	}

	@Override
	public Collection<IXMLSceneAttribute> getAttributes() {
		return attributes;
	}

	@Override
	public void addAttribute(IXMLSceneAttribute attribute) {
		attributes.add(attribute);
	}

	@Override
	public PSizeDimension getWidth() {
		return width;
	}

	@Override
	public void setWidth(PSizeDimension width) {
		this.width = width;
	}

	@Override
	public PSizeDimension getHeight() {
		return height;
	}

	@Override
	public void setHeight(PSizeDimension height) {
		this.height = height;
	}

	@Override
	public View getParentView() {
		return parentView;
	}

	@Override
	public IXMLSceneConcreteViewBuilder getParentBuilder() {
		return parentBuilder;
	}

	@Override
	public void setParent(IXMLSceneConcreteViewBuilder parentBuilder, ViewGroup parentView) {
		this.parentBuilder = parentBuilder;
		this.parentView = parentView;
	}

	@Override
	public IOnTapListenerProvider getOnTapListenerProvider() {
		return onTapListenerProvider;
	}

	@Override
	public void setOnTapListenerProvider(IOnTapListenerProvider provider) {
		this.onTapListenerProvider = provider;
	}

	@Override
	public IAssetsContext getAssetsContext() {
		return assetsContext;
	}

	@Override
	public void setAssetsContext(IAssetsContext assetsContext) {
		this.assetsContext = assetsContext;
	}

	@Override
	public IViewLayoutStrategy getLayoutStrategy() {
		return layoutStrategy;
	}

	@Override
	public void setLayoutStrategy(IViewLayoutStrategy layoutStrategy) {
		this.layoutStrategy = layoutStrategy;
	}

	@Override
	public BuildingResult getBuildingResult() {
		return buildingResult;
	}

	@Override
	public void setBuildingResult(BuildingResult result) {
		this.buildingResult = result;
	}
}
