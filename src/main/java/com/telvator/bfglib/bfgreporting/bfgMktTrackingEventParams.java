package com.telvator.bfglib.bfgreporting;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra parameters of a marketing tracking event.
 */
public class bfgMktTrackingEventParams
{
    public final Map<String, Object> parameters = new HashMap<>();
}
