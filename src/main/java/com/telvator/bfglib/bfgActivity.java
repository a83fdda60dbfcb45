package com.telvator.bfglib;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the SDK's own screens: while one is in the foreground it is the top-most activity
 * the SDK shows further screens from.
 */
public class bfgActivity extends AppCompatActivity
{
    public bfgActivity()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bfgManagerInternal.setIsShowingNonBfgActivity(false);
        bfgManager.setTopMostViewController(this);
    }
}
