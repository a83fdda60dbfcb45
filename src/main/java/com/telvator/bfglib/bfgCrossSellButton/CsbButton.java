package com.telvator.bfglib.bfgCrossSellButton;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

/**
 * A cross-sell button of a placement (read with Gson): its id, the image it shows and where a tap
 * leads.
 */
class CsbButton
{
    @SerializedName("id")
    @Expose
    String id;

    @SerializedName("imageURL")
    @Expose
    String imageURL;

    @SerializedName("destinationURL")
    @Expose
    String destinationURL;

    boolean jsonIsValid()
    {
        return !bfgTextUtils.isEmpty(id) && !bfgTextUtils.isEmpty(imageURL) && !bfgTextUtils.isEmpty(destinationURL);
    }
}
