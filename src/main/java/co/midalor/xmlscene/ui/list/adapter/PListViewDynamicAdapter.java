/*
 * Serves list rows whose views are produced by registered scene view builders, one builder per
 * distinct view type. Each builder is keyed by its view name plus the value of its first
 * PIdAttribute, and keys get type indices in insertion order. An optional IListItemsInfoProvider
 * supplies the row count, ids, enabled state and each row's type index, and getItem turns that
 * index back into the builder for the row. Without a provider the list has no rows.
 */
package co.midalor.xmlscene.ui.list.adapter;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PListViewDynamicAdapter extends PBaseListAdapter {

    private HashMap<ViewType, XMLSceneViewBuilder> viewTypesMap = new HashMap<>();
    private ArrayList<ViewType> viewTypes = new ArrayList<>();

    private IListItemsInfoProvider itemsInfoProvider;

    @Override
    public int getCount() {
        return (itemsInfoProvider != null) ? itemsInfoProvider.getItemsCount() : 0;
    }

    /**
     * Returns the index of the first registered type whose concreteType equals the argument, or 0
     * when none matches, so an unknown name falls back to the first type; types registered without
     * a PIdAttribute never match.
     */
    public int getItemViewType(String widgetConcreteType) {
        int index = 0;
        for (ViewType info : viewTypes) {
            if (info.concreteType != null && info.concreteType.equals(widgetConcreteType)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    @Override
    public XMLSceneViewBuilder getItem(int position) {
        // Maps the provider's view type for the row to a ViewType and then to its builder; the
        // provider must return an index below getViewTypeCount or ArrayList.get throws.
        ViewType type = viewTypes.get(getItemViewType(position));
        XMLSceneViewBuilder builder = viewTypesMap.get(type);
        return builder;
    }

    @Override
    public long getItemId(int i) {
        // Without a provider the position itself serves as the id.
        return itemsInfoProvider != null ? itemsInfoProvider.getItemId(i) : i;
    }

    @Override
    public int getItemViewType(int i) {
        return itemsInfoProvider != null ? itemsInfoProvider.getItemViewType(i) : super.getItemViewType(i);
    }

    @Override
    public int getViewTypeCount() {
        // Counts distinct ViewType keys, not builders, since duplicate keys are dropped on
        // registration.
        return viewTypes.size();
    }

    @Override
    public boolean isEnabled(int i) {
        return itemsInfoProvider != null ? itemsInfoProvider.isEnabled(i) : super.isEnabled(i);
    }

    @Override
    public boolean hasStableIds() {
        return itemsInfoProvider != null ? itemsInfoProvider.hasStableIds() : super.hasStableIds();
    }

    @Override
    public void setChildViewBuilders(Collection<XMLSceneViewBuilder> viewBuilders) {
        if (viewBuilders != null) {
            for (XMLSceneViewBuilder viewBuilder : viewBuilders) {
                addViewType(viewBuilder);
            }
            // Builders are appended to the types already present, so repeated calls accumulate
            // types and never remove any; a null collection triggers no refresh.
            notifyDataSetChanged();
        }
    }

    /**
     * The first PIdAttribute of the builder, if any, distinguishes builders sharing a view name;
     * index order in viewTypes follows insertion order. Returns the view type index of the builder.
     */
    protected int addViewType(XMLSceneViewBuilder viewBuilder) {

        PIdAttribute typeAttribute = getTypeAttribute(viewBuilder);

        ViewType viewType;
        if (typeAttribute == null) {
            viewType = new ViewType(viewBuilder.getViewName());
        }
        else {
            viewType = new ViewType(viewBuilder.getViewName(), typeAttribute.getValue());
        }
        // A builder whose key is already present is ignored, and the first builder for that key
        // keeps serving it.
        if (!viewTypesMap.containsKey(viewType)) {
            viewTypesMap.put(viewType, viewBuilder);
            viewTypes.add(viewType);
        }
        return viewTypes.indexOf(viewType);
    }

    public void setItemsInfoProvider(IListItemsInfoProvider itemsInfoProvider) {
        this.itemsInfoProvider = itemsInfoProvider;
    }

    /**
     * A null result makes the type keyed by view name alone.
     */
    private static PIdAttribute getTypeAttribute(XMLSceneViewBuilder viewBuilder) {
        for (IXMLSceneAttribute attribute : viewBuilder.getAttributes()) {
            if (attribute instanceof PIdAttribute) {
                return (PIdAttribute) attribute;
            }
        }
        return null;
    }

    public interface IListItemsInfoProvider {
        int getItemViewType(int position);

        int getItemsCount();

        boolean isEnabled(int position);

        long getItemId(int position);

        boolean hasStableIds();
    }

    public static final class ViewType {
        public final String viewName;
        public final String concreteType;

        public ViewType(String viewName) {
            this(viewName, null);
        }

        public ViewType(String viewName, String concreteType) {
            this.viewName = viewName;
            this.concreteType = concreteType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ViewType)) return false;

            ViewType viewType = (ViewType) o;

            // Both fields are compared null-safely, so two types with the same view name and a
            // null concreteType are equal; hashCode combines the same two fields, keeping the pair
            // consistent as HashMap keys.
            if (concreteType != null ? !concreteType.equals(viewType.concreteType) : viewType.concreteType != null)
                return false;
            if (viewName != null ? !viewName.equals(viewType.viewName) : viewType.viewName != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = viewName != null ? viewName.hashCode() : 0;
            result = 31 * result + (concreteType != null ? concreteType.hashCode() : 0);
            return result;
        }
    }
}
