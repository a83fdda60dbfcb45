package com.valrabex.cssengine.style;

import android.R;

/**
 * The view states a rule can be written for ("#ok:pressed { ... }"); rules without a state are
 * Default.
 */
public enum States {
    Default("default", 0),
    Pressed("pressed", R.attr.state_pressed),
    Focused("focused", R.attr.state_focused),
    Selected("selected", R.attr.state_selected),
    Checked("checked", R.attr.state_checked),
    Disabled("disabled", -R.attr.state_enabled);

    public final String stateName;
    public final int androidState;

    States(String stateName, int androidState) {
        this.stateName = stateName;
        this.androidState = androidState;
    }

    public static States fromName(String name) {
        for (States state : values()) {
            if (state.stateName.equalsIgnoreCase(name)) {
                return state;
            }
        }
        return null;
    }
}
