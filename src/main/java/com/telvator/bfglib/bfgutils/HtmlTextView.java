package com.telvator.bfglib.bfgutils;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes a TextView's HTML links tappable, letting a callback take a tap before the link opens.
 */
public class HtmlTextView
{
    public interface Callback
    {
        /** @return true when the tap was handled and the link must not open. */
        boolean onClick(View view, String url);
    }

    public static void prepareTextView(TextView textView, Callback callback)
    {
        prepareTextView(textView, callback, textView.getText());
    }

    /** Shows {@code text} (HTML when it is a String) in the view, its links going through {@code callback}. */
    public static void prepareTextView(TextView textView, final Callback callback, CharSequence text)
    {
        CharSequence content = text instanceof String ? Html.fromHtml((String) text, Html.FROM_HTML_MODE_LEGACY) : text;
        SpannableString spannable = new SpannableString(content == null ? "" : content);
        for (final URLSpan link : spannable.getSpans(0, spannable.length(), URLSpan.class))
        {
            int start = spannable.getSpanStart(link);
            int end = spannable.getSpanEnd(link);
            spannable.removeSpan(link);
            spannable.setSpan(new URLSpan(link.getURL())
            {
                @Override
                public void onClick(View widget)
                {
                    if (callback == null || !callback.onClick(widget, getURL()))
                    {
                        super.onClick(widget);
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
