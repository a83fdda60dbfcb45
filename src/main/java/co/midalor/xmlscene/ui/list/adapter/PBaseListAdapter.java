package co.midalor.xmlscene.ui.list.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.Collection;

/**
 * A list adapter whose rows are built from scene XML elements: getItem gives the element of a
 * row, a new row view is built from it and the listener fills it in.
 */
public abstract class PBaseListAdapter extends BaseAdapter {

	public interface IViewItemListener {
		void onNewViewCreated(int position, View view, XMLSceneViewBuilder viewBuilder, ViewGroup viewParent);

		void onBindView(int position, View view, ViewGroup viewParent, XMLSceneViewBuilder viewBuilder);
	}

	private IViewItemListener itemViewListener;

	public abstract void setChildViewBuilders(Collection<XMLSceneViewBuilder> viewBuilders);

	@Override
	public abstract XMLSceneViewBuilder getItem(int position);

	public void setItemViewListener(IViewItemListener itemViewListener) {
		this.itemViewListener = itemViewListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XMLSceneViewBuilder viewBuilder = getItem(position);
		View view = convertView;
		if (view == null && viewBuilder != null) {
			BuildingResult result = viewBuilder.build(parent.getContext(), parent);
			if (result != null) {
				view = result.view;
				view.setLayoutParams(new android.widget.AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				if (itemViewListener != null) {
					itemViewListener.onNewViewCreated(position, view, viewBuilder, parent);
				}
			}
		}
		if (view != null && itemViewListener != null) {
			itemViewListener.onBindView(position, view, parent, viewBuilder);
		}
		return view;
	}
}
