package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.bfgManager;

/**
 * The SDK's shared request queue. A request whose answer MockVolley mocks is not sent.
 */
public class bfgVolley
{
    private static bfgVolley sInstance;
    private RequestQueue mRequestQueue;

    public static synchronized bfgVolley getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgVolley();
        }
        return sInstance;
    }

    private synchronized RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null)
        {
            mRequestQueue = Volley.newRequestQueue(bfgManager.getBaseContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        if (!MockVolley.getInstance().responseShouldBeMocked(request))
        {
            getRequestQueue().add(request);
        }
    }
}
