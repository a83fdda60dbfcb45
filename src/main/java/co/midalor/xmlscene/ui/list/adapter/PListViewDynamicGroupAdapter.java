/*
 * Flattens groups into one list where every group is a header row followed by its items. getCount
 * rebuilds the half-open range each group occupies, and every other position-based method maps a
 * flat position to a group number and an item index through those ranges, with -1 marking the
 * header. Header builders are registered as view types ahead of item builders, and provider item
 * types are offset past them. View creation and binding callbacks from the base adapter reach this
 * class because the constructor registers it as the item listener, and they are forwarded to an
 * IListItemsGroupInfoProvider as header or item events.
 */
package co.midalor.xmlscene.ui.list.adapter;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;

public class PListViewDynamicGroupAdapter extends PListViewDynamicAdapter implements PBaseListAdapter.IViewItemListener {

    public interface IListItemsGroupInfoProvider {

        public int getItemViewType(int groupNumber, int itemNumber);

        public int getItemsCount(int groupNumber);

        public boolean isEnabled(int groupNumber, int itemNumber);

        public long getItemId(int groupNumber, int itemNumber);

        public void onNewHeaderCreated(int groupNumber, View view, XMLSceneViewBuilder viewBuilder, ViewGroup viewParent);

        public void onNewViewCreated(int groupNumber, int itemNumber, View view, XMLSceneViewBuilder viewBuilder, ViewGroup viewParent);

        public void onBindHeaderView(int groupNumber, View view, ViewGroup viewParent, XMLSceneViewBuilder viewBuilder);

        public void onBindView(int groupNumber, int itemNumber, View view, ViewGroup viewParent, XMLSceneViewBuilder viewBuilder);

        public boolean hasStableIds();
    }

    public static final int INVALID_GROUP = -1;
    private static final class PositionInGroup {
        int group;
        int position;

        private PositionInGroup(int group, int position) {
            this.group = group;
            this.position = position;
        }

        // the first row of each group is its header and maps to position -1
        public boolean isHeader() {
            // A position outside every range has INVALID_GROUP and is treated as an item, not a
            // header.
            return position < 0 && group != INVALID_GROUP;
        }
    }

    /**
     * Each pair holds the flat start (inclusive) and end (exclusive) of one group, indexed by
     * group number; only getCount fills it, so positions resolve to groups only after getCount has
     * run with both headers and provider set.
     */
    private ArrayList<Pair<Integer, Integer>> groupsRanges = new ArrayList<>();
    private IListItemsGroupInfoProvider itemsGroupInfoProvider;
    private ArrayList<XMLSceneViewBuilder> headerViewBuilders;
    private ArrayList<Integer> headerViewTypes = new ArrayList<>();
    /**
     * Index of the first item view type: the type count right after the header builders were
     * registered.
     */
    private int itemViewTypesStart;

    public PListViewDynamicGroupAdapter() {
        // Calls the base setter directly because this class overrides setItemViewListener to do
        // nothing.
        super.setItemViewListener(this);
    }


    @Override
    public int getCount() {
        if (headerViewBuilders != null && itemsGroupInfoProvider != null) {
            groupsRanges.clear();
            int count = 0;
            // One group per header builder: with groups holding 2 and 3 items the ranges are [0,3)
            // and [3,7) and the count is 7.
            for (int i = 0; i < headerViewBuilders.size(); i++) {
                int startInclusive = count;
                count += (1 + itemsGroupInfoProvider.getItemsCount(i));
                groupsRanges.add(i, new Pair<Integer, Integer>(startInclusive, count));
            }
            return count;
        } else {
            return super.getCount();
        }
    }

    /**
     * Header builders are registered as view types first (groups sharing a header share its type),
     * so item view types start after them only if they are set before the child builders.
     */
    public void setHeaderViewBuilders(ArrayList<XMLSceneViewBuilder> headerViewBuilders) {
        this.headerViewBuilders = headerViewBuilders;

        headerViewTypes.clear();
        if (headerViewBuilders != null) {
            for (XMLSceneViewBuilder viewBuilder : headerViewBuilders) {
                headerViewTypes.add(addViewType(viewBuilder));
            }
        }
        // Read from the total type count, so it also includes any types registered before the
        // headers, such as child builders set earlier.
        itemViewTypesStart = getViewTypeCount();
    }

    @Override
    public long getItemId(int i) {
        if (itemsGroupInfoProvider != null) {
            PositionInGroup positionInGroup = getPositionInGroup(i);
            // Headers have no item id and get -1, as does every row when no provider is set.
            if (!positionInGroup.isHeader())
                return itemsGroupInfoProvider.getItemId(positionInGroup.group, positionInGroup.position);
            else return -1;
        }
        else return -1;
    }

    @Override
    public int getItemViewType(int i) {
        PositionInGroup positionInGroup = getPositionInGroup(i);
        if (positionInGroup.isHeader()) {
            // Indexed by group number, so the header row of group 1 gets the type returned for the
            // second header builder.
            return headerViewTypes.get(positionInGroup.group);
        }
        else if (itemsGroupInfoProvider != null) {
            // Item types are shifted past the header types, so provider item type 0 maps to the
            // first index after them.
            return itemsGroupInfoProvider.getItemViewType(positionInGroup.group, positionInGroup.position) + itemViewTypesStart;
        } else return super.getItemViewType(i);
    }

    @Override
    public boolean isEnabled(int i) {
        if (itemsGroupInfoProvider != null) {
            PositionInGroup positionInGroup = getPositionInGroup(i);
            // Header rows reach the provider with item number -1, so the provider decides whether
            // headers are enabled.
            return itemsGroupInfoProvider.isEnabled(positionInGroup.group, positionInGroup.position);
        }
        return super.isEnabled(i);
    }

    @Override
    public boolean hasStableIds() {
        return itemsGroupInfoProvider != null ? itemsGroupInfoProvider.hasStableIds() : super.hasStableIds();
    }

    @Override
    public void setItemsInfoProvider(IListItemsInfoProvider itemsInfoProvider) {
        // do not use this method, use setItemsGroupInfoProvider(IListItemsGroupInfoProvider ). You will get the group and item number parameter instead of the position in the full list
    }

    @Override
    public void setItemViewListener(IViewItemListener itemViewListener) {
        // do not use this method, implement IListItemsGroupInfoProvider items provider instead, consisting full information about groups and items.
    }

    @Override
    public void onNewViewCreated(int position, View view, XMLSceneViewBuilder viewBuilder, ViewGroup viewParent) {
        // Header rows go to onNewHeaderCreated, and item rows go to onNewViewCreated with their
        // group and item numbers.
        PositionInGroup positionInGroup = getPositionInGroup(position);
        if (itemsGroupInfoProvider != null) {
            if (positionInGroup.isHeader())
                itemsGroupInfoProvider.onNewHeaderCreated(positionInGroup.group, view, viewBuilder, viewParent);
            else
                itemsGroupInfoProvider.onNewViewCreated(positionInGroup.group, positionInGroup.position, view, viewBuilder, viewParent);
        }
    }

    @Override
    public void onBindView(int position, View view, ViewGroup viewParent, XMLSceneViewBuilder viewBuilder) {
        PositionInGroup positionInGroup = getPositionInGroup(position);
        if (itemsGroupInfoProvider != null) {
            if (positionInGroup.isHeader())
                itemsGroupInfoProvider.onBindHeaderView(positionInGroup.group, view, viewParent, viewBuilder);
            else
                itemsGroupInfoProvider.onBindView(positionInGroup.group, positionInGroup.position, view, viewParent, viewBuilder);
        }
    }

    private PositionInGroup getPositionInGroup(int position) {
        int group = getGroupNumber(position);
        // Subtracts the group start and one for the header: with ranges [0,3) and [3,7), position
        // 3 gives group 1 item -1 (its header) and position 5 gives group 1 item 1; an unmatched
        // position keeps its flat value.
        int positionInGroup = group != INVALID_GROUP ? position - groupsRanges.get(group).first - 1 : position;
        return new PositionInGroup(group, positionInGroup);
    }

    private int getGroupNumber(int position) {
        for (int i = 0; i < groupsRanges.size(); i++) {
            Pair<Integer, Integer> groupsRange = groupsRanges.get(i);
            // Linear scan over the ranges, so lookup cost grows with the number of groups.
            if (position >= groupsRange.first && position < groupsRange.second) {
                return i;
            }
        }

        return INVALID_GROUP;
    }

    public void setItemsGroupInfoProvider(IListItemsGroupInfoProvider itemsGroupInfoProvider) {
        this.itemsGroupInfoProvider = itemsGroupInfoProvider;
    }
}
