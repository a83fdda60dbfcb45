package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvator.bfglib.R;

/**
 * The SDK's alert dialogs: one OK button, whose click goes to the given listener.
 */
public class bfgAlertUtils
{
    public static void showCustomAlert(String title, String message, DialogInterface.OnClickListener onOk, Activity activity)
    {
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public static void showGenericErrorAlert(String message, DialogInterface.OnClickListener onOk, Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        showCustomAlert(activity.getString(R.string.error_header), message, onOk, activity);
    }
}
