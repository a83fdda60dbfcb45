/*
 * Stand-in for the ironSource LevelPlay ad info, not project code; toString is its JSON.
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
    private final String adUnit;

    public AdInfo(String adUnit) {
        this.adUnit = adUnit;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("adUnit", adUnit).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
