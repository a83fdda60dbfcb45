package com.telvator.bfglib.bfgutils;

import android.webkit.URLUtil;

/**
 * URL helpers.
 */
public class UrlUtils
{
    /** The file name a download from {@code url} would have (as the platform guesses it). */
    public static String guessFileName(String url, String contentDisposition, String mimeType)
    {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }
}
