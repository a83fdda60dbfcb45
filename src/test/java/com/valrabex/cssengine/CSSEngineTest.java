package com.valrabex.cssengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.view.CSSLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CSSEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void idRulesBeatClassRulesAndLaterSheetsBeatEarlierOnes() {
        CSSEngine engine = new CSSEngine();
        engine.load(CSSParser.parse("/* first sheet */ #ok { color: #ff0000; }\n"
                + ".button, .other { color: #00ff00; font-size: 20; display: none; }"));
        engine.load(CSSParser.parse(".button { font-size: 10; display: block; }"));
        TextView view = new TextView(context);
        view.setLayoutParams(new CSSLayout.LayoutParams(-2, -2));
        view.setTag("#ok .button");

        engine.applyToHierarchy(view);

        assertEquals(0xffff0000, view.getCurrentTextColor());
        assertEquals(10 * CSSEngine.getScale(context) * CSSEngine.textScaleHeight, view.getTextSize(), 0.01f);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void stateRulesBecomeStateListsOverTheDefaultLook() {
        CSSEngine engine = new CSSEngine();
        engine.load(CSSParser.parse("#b { background: #0000ff; color: #ffffff; } #b:pressed { background: #ff0000; color: #000000; }"));
        TextView view = new TextView(context);
        view.setTag("#b");

        engine.applyToHierarchy(view);

        assertTrue(view.getBackground() instanceof StateListDrawable);
        StateListDrawable background = (StateListDrawable) view.getBackground();
        background.setState(new int[] {android.R.attr.state_pressed});
        assertEquals(0xffff0000, ((ColorDrawable) background.getCurrent()).getColor());
        background.setState(new int[0]);
        assertEquals(0xff0000ff, ((ColorDrawable) background.getCurrent()).getColor());
        assertEquals(0xff000000, view.getTextColors().getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        assertEquals(0xffffffff, view.getTextColors().getDefaultColor());
    }

    @Test
    public void cssLayoutSizesAndPlacesChildrenAgainstItsOwnSize() {
        CSSEngine engine = new CSSEngine();
        engine.load(CSSParser.parse("#child { width: 50%; height: 20; left: center; top: 10%; } #plain { top: 5; }"));
        CSSLayout layout = new CSSLayout(context);
        View child = new View(context);
        child.setTag("#child");
        layout.addView(child, new CSSLayout.LayoutParams(-2, -2));
        TextView plain = new TextView(context);
        plain.setTag("#plain");
        layout.addView(plain, new CSSLayout.LayoutParams(-2, -2));

        engine.applyToHierarchy(layout);
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 400);

        int height = Math.round(20 * CSSEngine.getScale(context));
        assertEquals(150, child.getWidth());
        assertEquals(height, child.getHeight());
        assertEquals(75, child.getLeft());
        assertEquals(40, child.getTop());
        // a view without a width fills its parent's width
        assertEquals(300, plain.getWidth());
        assertEquals(Math.round(5 * CSSEngine.getScale(context)), plain.getTop());
    }
}
