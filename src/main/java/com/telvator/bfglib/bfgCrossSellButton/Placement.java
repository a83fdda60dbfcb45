/*
 * Holds a placement read from JSON by Gson: a name and one button, with a check that both are
 * usable.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Stores a placement name and its single CCS button
 */
class Placement {
    @SerializedName("placementName")
    @Expose
    private String placementName;

    public String getPlacementName() {
        return placementName;
    }

    @SerializedName("ccsButton")
    @Expose
    private CsbButton ccsButton;

    public CsbButton getCcsButton() {
        return ccsButton;
    }

    boolean jsonIsValid() {
        // Short-circuit order matters: the null test guards the button's own jsonIsValid call.
        return !bfgTextUtils.isEmpty(getPlacementName()) && getCcsButton() != null && getCcsButton().jsonIsValid();
    }
}
