package com.telvator.bfglib.bfgutils;

public class bfgTextUtils
{
    public static boolean isEmpty(CharSequence text)
    {
        return text == null || text.length() == 0;
    }
}
