package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for the activity's focused view.
 */
public class bfgKeyboardUtils
{
    public static void hideSoftKeyboard(Activity activity)
    {
        View focused = activity.getCurrentFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null)
        {
            keyboard.hideSoftInputFromWindow(focused != null ? focused.getWindowToken() : activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(Activity activity)
    {
        View focused = activity.getCurrentFocus();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null && focused != null)
        {
            keyboard.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
