package com.valrabex.cssengine.style;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.attribute.CSSBackground;
import com.valrabex.cssengine.attribute.CSSColor;
import com.valrabex.cssengine.dimension.CSSMeasureParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The attributes that apply to one view, by state name. The Default state's attributes are applied
 * as they are; backgrounds and text colours of the other states become state lists.
 */
public class CSSStyle {
    public final Map<String, Set<ICSSAttribute>> stateAttributes = new HashMap<>();

    public Set<ICSSAttribute> getDefaultAttributes() {
        return stateAttributes.get(States.Default.stateName);
    }

    /** The attribute of this class in the given state, or null. */
    public <T extends ICSSAttribute> T get(States state, Class<T> clazz) {
        Set<ICSSAttribute> attributes = stateAttributes.get(state.stateName);
        if (attributes != null) {
            for (ICSSAttribute attribute : attributes) {
                if (clazz.isInstance(attribute)) {
                    return clazz.cast(attribute);
                }
            }
        }
        return null;
    }

    public void applyTo(View view) {
        Set<ICSSAttribute> attributes = getDefaultAttributes();
        if (attributes != null) {
            for (ICSSAttribute attribute : attributes) {
                attribute.applyTo(this, view);
            }
        }
        applyStateBackgrounds(view);
        applyStateTextColors(view);
    }

    public void adjustMeasure(View view, CSSMeasureParams params) {
        Set<ICSSAttribute> attributes = getDefaultAttributes();
        if (attributes != null) {
            for (ICSSAttribute attribute : attributes) {
                attribute.adjustMeasure(view, params);
            }
        }
    }

    public void adjustLayout(View view) {
        Set<ICSSAttribute> attributes = getDefaultAttributes();
        if (attributes != null) {
            for (ICSSAttribute attribute : attributes) {
                attribute.adjustLayout(view, this);
            }
        }
    }

    private void applyStateBackgrounds(View view) {
        StateListDrawable list = null;
        for (States state : States.values()) {
            CSSBackground background = state == States.Default ? null : get(state, CSSBackground.class);
            if (background == null) {
                continue;
            }
            // The background is built on a scratch view, the way it would be on the view itself.
            View scratch = new View(view.getContext());
            background.applyTo(this, scratch);
            Drawable drawable = scratch.getBackground();
            if (drawable == null) {
                continue;
            }
            if (list == null) {
                list = new StateListDrawable();
            }
            list.addState(new int[] {state.androidState}, drawable);
        }
        if (list != null) {
            Drawable defaultBackground = view.getBackground();
            if (defaultBackground != null) {
                list.addState(new int[0], defaultBackground);
            }
            view.setBackground(list);
        }
    }

    private void applyStateTextColors(View view) {
        TextView textView = CSSColor.getTextView(view);
        if (textView == null) {
            return;
        }
        int count = 0;
        int[][] states = new int[States.values().length][];
        int[] colors = new int[states.length];
        for (States state : States.values()) {
            CSSColor color = state == States.Default ? null : get(state, CSSColor.class);
            if (color != null && color.getColor() != null) {
                states[count] = new int[] {state.androidState};
                colors[count++] = color.getColor();
            }
        }
        if (count == 0) {
            return;
        }
        states[count] = new int[0];
        colors[count++] = textView.getCurrentTextColor();
        int[][] usedStates = new int[count][];
        int[] usedColors = new int[count];
        System.arraycopy(states, 0, usedStates, 0, count);
        System.arraycopy(colors, 0, usedColors, 0, count);
        textView.setTextColor(new ColorStateList(usedStates, usedColors));
    }
}
