package co.midalor.xmlscene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.ui.list.adapter.PListViewDynamicGroupAdapter;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMLSceneViewBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> taps = new ArrayList<String>();

    public static class PingWidget extends AbsPWidgetBuilder {
        static List<String> taps;

        public PingWidget() {
            addOnTapListener("ping", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taps.add("widget ping");
                }
            });
        }
    }

    private BuildingResult build(String xml, final HashMap<String, View.OnClickListener> listeners) throws Exception {
        XMLSceneViewBuilder scene = XMLSceneViewBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        PRelativeLayoutBuilder root = new PRelativeLayoutBuilder();
        root.setWidth(new PSizeDimension(PDimension.DimensionType.WIDTH, -1));
        root.setHeight(new PSizeDimension(PDimension.DimensionType.HEIGHT, -1));
        root.setOnTapListenerProvider(new IOnTapListenerProvider() {
            @Override
            public View.OnClickListener getListenerByName(String name) {
                return listeners.get(name);
            }
        });
        return scene.build(context, root, null);
    }

    private View.OnClickListener record(final String what) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taps.add(what);
            }
        };
    }

    @Test
    public void tapNamesFindTheWidgetsListenersBeforeTheScenes() throws Exception {
        PingWidget.taps = taps;
        LayoutFactory.addCustomViewBuilder("ping-widget", PingWidget.class);
        HashMap<String, View.OnClickListener> listeners = new HashMap<String, View.OnClickListener>();
        BuildingResult result = build("<scene>"
                + "<button id='outer' onTap='ping' text='Ping'/>"
                + "<ping-widget id='w'><button id='inner' onTap='ping'/><button id='other' onTap='pong'/></ping-widget>"
                + "<unknown-tag id='skipped'/>"
                + "</scene>", listeners);
        // listeners registered after the build are found at tap time
        listeners.put("ping", record("scene ping"));
        listeners.put("pong", record("scene pong"));

        View outer = XMLSceneUtils.findXMLViewById(result.view, "outer");
        assertTrue(outer instanceof Button);
        assertEquals("Ping", ((TextView) outer).getText().toString());
        outer.performClick();
        XMLSceneUtils.findXMLViewById(result.view, "inner").performClick();
        XMLSceneUtils.findXMLViewById(result.view, "other").performClick();

        assertEquals("[scene ping, widget ping, scene pong]", taps.toString());
        assertTrue(result.findBuildersById("w").iterator().next() instanceof PingWidget);
        assertEquals(null, XMLSceneUtils.findXMLViewById(result.view, "skipped"));
    }

    @Test
    public void percentAndParentBasedSizesFollowTheParent() throws Exception {
        BuildingResult result = build("<scene><view id='v' size='{50%,@-20}' hidden='no'/>"
                + "<label id='gone' hidden='yes'/></scene>", new HashMap<String, View.OnClickListener>());
        result.view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        result.view.layout(0, 0, 300, 400);

        View v = XMLSceneUtils.findXMLViewById(result.view, "v");
        assertEquals(150, v.getWidth());
        assertEquals(400 - Math.round(20 * PDimension.getScale(context)), v.getHeight());
        assertEquals(View.GONE, XMLSceneUtils.findXMLViewById(result.view, "gone").getVisibility());
    }

    @Test
    public void aSceneRootPlacedInAContainerTakesAnAutoresizingMask() throws Exception {
        XMLSceneViewBuilder scene = XMLSceneViewBuilder.parse(new ByteArrayInputStream(
                "<scene autoresizingMask='width'><view id='v'/></scene>".getBytes("UTF-8")), null);
        PRelativeLayoutBuilder root = new PRelativeLayoutBuilder();
        root.setWidth(new PSizeDimension(PDimension.DimensionType.WIDTH, -1));
        root.setHeight(new PSizeDimension(PDimension.DimensionType.HEIGHT, -1));

        BuildingResult result = scene.build(context, root, new android.widget.FrameLayout(context));

        assertTrue(XMLSceneUtils.findXMLViewById(result.view, "v") != null);
    }

    @Test
    public void groupsSharingOneHeaderGetTheHeaderAndItemBuildersOfTheirRows() throws Exception {
        XMLSceneViewBuilder header = new XMLSceneViewBuilder("group-header", null);
        XMLSceneViewBuilder item = new XMLSceneViewBuilder("group-item", null);
        PListViewDynamicGroupAdapter adapter = new PListViewDynamicGroupAdapter();
        adapter.setHeaderViewBuilders(new ArrayList<XMLSceneViewBuilder>(Arrays.asList(header, header)));
        adapter.setChildViewBuilders(Arrays.asList(item));
        adapter.setItemsGroupInfoProvider(new PListViewDynamicGroupAdapter.IListItemsGroupInfoProvider() {
            public int getItemViewType(int groupNumber, int itemNumber) { return 0; }
            public int getItemsCount(int groupNumber) { return 1; }
            public boolean isEnabled(int groupNumber, int itemNumber) { return true; }
            public long getItemId(int groupNumber, int itemNumber) { return itemNumber; }
            public void onNewHeaderCreated(int groupNumber, View view, XMLSceneViewBuilder viewBuilder, ViewGroup viewParent) { }
            public void onNewViewCreated(int groupNumber, int itemNumber, View view, XMLSceneViewBuilder viewBuilder, ViewGroup viewParent) { }
            public void onBindHeaderView(int groupNumber, View view, ViewGroup viewParent, XMLSceneViewBuilder viewBuilder) { }
            public void onBindView(int groupNumber, int itemNumber, View view, ViewGroup viewParent, XMLSceneViewBuilder viewBuilder) { }
            public boolean hasStableIds() { return false; }
        });

        assertEquals(4, adapter.getCount());
        assertEquals(Arrays.asList(header, item, header, item),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3)));
    }
}
