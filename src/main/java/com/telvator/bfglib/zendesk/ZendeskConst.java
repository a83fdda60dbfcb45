package com.telvator.bfglib.zendesk;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats of the values sent with help requests.
 */
public class ZendeskConst
{
    /** The install time field: e.g. "2026-12-13 22:40:05". */
    public static final DateFormat BFG_INSTALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
}
