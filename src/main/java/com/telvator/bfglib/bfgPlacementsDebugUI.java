package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;

/**
 * In placements debug mode, asks the tester whether to show each placement the game logs.
 */
public class bfgPlacementsDebugUI
{
    public static void requestPlacementHandlingUserInput(final String placement)
    {
        final Activity activity = bfgManager.sharedInstance().getTopMostViewController();
        if (activity == null)
        {
            return;
        }
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(activity)
                        .setTitle("Placement")
                        .setMessage(placement)
                        .setPositiveButton("Show", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                bfgInterstitialManager.showPlacement(placement, null);
                            }
                        })
                        .setNegativeButton("Skip", null)
                        .show();
            }
        });
    }
}
