package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;
import android.widget.Toast;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;

/**
 * The toast that welcomes a signed-in player back.
 */
public class WelcomeToastDialog
{
    public static void showToast()
    {
        Activity activity = bfgManager.sharedInstance().getTopMostViewController();
        if (activity != null)
        {
            Toast.makeText(activity, R.string.bfg_welcome_back, Toast.LENGTH_LONG).show();
        }
    }
}
