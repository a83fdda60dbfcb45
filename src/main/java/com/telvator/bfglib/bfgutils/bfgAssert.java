package com.telvator.bfglib.bfgutils;

/**
 * Argument checks that log instead of throwing.
 */
public class bfgAssert
{
    private static final String TAG = bfgAssert.class.getSimpleName();

    /** @return true if {@code object} is not null; logs {@code message} otherwise. */
    public static boolean isNotNull(Object object, String message)
    {
        if (object == null)
        {
            bfgLog.e(TAG, message);
            return false;
        }
        return true;
    }

    /** @return true if the parameter named {@code name} is null (and logs it). */
    public static boolean nullParameter(Object parameter, String name)
    {
        if (parameter == null)
        {
            bfgLog.e(TAG, "Parameter " + name + " cannot be null");
            return true;
        }
        return false;
    }
}
