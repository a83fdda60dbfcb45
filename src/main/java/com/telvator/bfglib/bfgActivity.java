package com.telvator.bfglib;

import android.view.View;

import androidx.annotation.NonNull;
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

    /** The view with this id; the SDK's screens look up only views their layouts hold. */
    @NonNull
    @Override
    public <T extends View> T findViewById(int id)
    {
        return super.findViewById(id);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bfgManagerInternal.setIsShowingNonBfgActivity(false);
        bfgManager.setTopMostViewController(this);
    }
}
