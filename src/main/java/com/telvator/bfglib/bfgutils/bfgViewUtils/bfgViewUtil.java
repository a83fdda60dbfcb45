package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Text helpers for the SDK's screens.
 */
public class bfgViewUtil
{
    private static final String TAG = bfgViewUtil.class.getSimpleName();
    private static final String MONTSERRAT_MEDIUM = "fonts/Montserrat-Medium.ttf";
    private static Typeface sMontserratMedium;

    /**
     * The HTML as styled text whose links stay links, with the plain addresses that
     * {@code linkifyMask} names (Linkify.WEB_URLS...) made links too.
     */
    public static Spanned linkifyHtml(String html, int linkifyMask)
    {
        Spanned fromHtml = Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
        SpannableString text = new SpannableString(fromHtml);
        URLSpan[] htmlLinks = text.getSpans(0, text.length(), URLSpan.class);
        int[][] ranges = new int[htmlLinks.length][];
        for (int i = 0; i < htmlLinks.length; i++)
        {
            ranges[i] = new int[]{text.getSpanStart(htmlLinks[i]), text.getSpanEnd(htmlLinks[i])};
        }
        // Linkify drops the spans already there, so the HTML's own links are put back after it.
        Linkify.addLinks(text, linkifyMask);
        for (int i = 0; i < htmlLinks.length; i++)
        {
            text.setSpan(htmlLinks[i], ranges[i][0], ranges[i][1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public static synchronized Typeface getMontserratMediumTypeface(Context context)
    {
        if (sMontserratMedium == null)
        {
            try
            {
                sMontserratMedium = Typeface.createFromAsset(context.getAssets(), MONTSERRAT_MEDIUM);
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Font " + MONTSERRAT_MEDIUM + " not found", e);
                return Typeface.DEFAULT;
            }
        }
        return sMontserratMedium;
    }
}
