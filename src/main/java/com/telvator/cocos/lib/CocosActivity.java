/*
 * Hosts a Cocos2d-x game whose code lives in the native library "game", and keeps a static handle
 * to the live instance for other code. The back key is forwarded to native code on the GL thread.
 * The activity owns a name-keyed set of NativePlugin objects that it initialises, asks about
 * activity results and destroys. It also computes a design resolution for the GL view as a JSON
 * string.
 */
package com.telvator.cocos.lib;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.telvator.cocos.lib.plugin.GeneralUtilsPlugin;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.VideoViewPlugin;

import java.util.HashMap;

import junit.framework.Assert;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class CocosActivity extends Cocos2dxActivity
{
    static
    {
        // Loaded when the class initialises, before any native call below.
        System.loadLibrary("game");
    }

    private static CocosActivity sInstance = null;

    public static CocosActivity instance()
    {
        return sInstance;
    }


    /*
     * Boilerplate Cocos Methods
     */

    @Override
    public Cocos2dxGLSurfaceView onCreateView()
    {
        // Native setup runs before the GL view exists.
        SANativeUtil.NativeInit();

        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // Eight bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(8,8,8,8, 16, 8);

        return glSurfaceView;
    }



    /*
     * Force BACK key onto the game loop thread
     */

    @Override
    public void onBackPressed()
    {
        // Posted to the GL thread so the native back handler runs on the game loop thread rather
        // than the UI thread.
        runOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                SANativeUtil.onBackButton();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // A cancelled back key goes to the parent instead; the return value says whether the key
        // was taken.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && ! event.isCanceled())
        {
            onBackPressed();
            handled = true;
        }
        else
        {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }


    /*
     * Activity Lifecycle Methods
     */

    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so instance() already returns this activity while the parent
        // sets up.
        sInstance = this;

        // Called before super.onCreate, which sets the content view, because window features
        // cannot be requested afterwards.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        createPlugins();
    }

    protected void onDestroy()
    {
        // Plugins are destroyed after the parent's teardown, and the static handle is cleared
        // last.
        super.onDestroy();

        for (NativePlugin plugin : mPlugins.values())
        {
            plugin.destroy();
        }

        sInstance = null;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;

        // The first plugin that claims the result stops the search; HashMap iteration order is not
        // defined, so which plugin is asked first is not fixed.
        for (NativePlugin plugin : mPlugins.values())
        {
            if (plugin.handleActivityResult(requestCode, resultCode, data))
            {
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /*
     * Native Plugin Management
     */

    private HashMap<String, NativePlugin> mPlugins = new HashMap<>();

    protected void createPlugins()
    {
        registerPlugin("General", GeneralUtilsPlugin.class);
        registerPlugin("VideoView", VideoViewPlugin.class);
    }

    protected final void registerPlugin(String name, Class<? extends NativePlugin> clazz)
    {
        try
        {
            // Needs an accessible no-argument constructor. The plugin is stored before init, so
            // one whose init throws stays in the map, and a name registered twice keeps only the
            // later plugin.
            NativePlugin plugin = clazz.newInstance();

            mPlugins.put(name, plugin);
            plugin.init(this);
        }
        catch (Exception e)
        {
            DbgUtils.loge(e);

            // Assert.fail throws AssertionFailedError, so a plugin failure propagates out of
            // createPlugins and onCreate.
            Assert.fail("Failed to register plugin " + name + ": " + e.getMessage());
        }
    }


    public void  onComplete(Object args)
    {
        finish();
        // The whole process is ended right after finish().
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected String getStoredValue(String key)
    {
        return SANativeUtil.getStoredValue_Internal(key);
    }

    NativePlugin getPlugin(String name)
    {
        return mPlugins.get(name);
    }

    String getGLViewSize()
    {
        // Example: 1080x1920 pixels at xdpi 480 is 2.25 inches wide, so the 640x960 base applies;
        // aspect 0.5625 is below 0.667, so width stays 640 and height becomes 640/0.5625, about
        // 1138.
        DisplayMetrics dm = instance().getResources().getDisplayMetrics();
        float aspectRatio = (float)dm.widthPixels / (float)dm.heightPixels;
        float width, height;
        float defaultWidth, defaultHeight;
        final float DefaultAspectR = 640.f / 960.f;
        float DiagonalThreshold = 3.0f;

        // Physical width in inches (widthPixels / xdpi) of at most 3 picks the 640x960 base,
        // otherwise 768x1024.
        if ((dm.widthPixels / dm.xdpi) <= DiagonalThreshold) {
            defaultWidth = 640.f;
            defaultHeight = 960.f;
        } else {
            defaultWidth = 768.f;
            defaultHeight = 1024.f;
        }

        // Narrower screens keep the base width and grow the height; wider ones keep the base
        // height and grow the width. For example, 1536x2048 at xdpi 264 is about 5.8 inches wide
        // with aspect 0.75, giving 768x1024.
        if (aspectRatio < DefaultAspectR) {
            width = defaultWidth;
            height = width / aspectRatio;
        } else {
            height = defaultHeight;
            width = height * aspectRatio;
        }

        return "{\"width\":" + Math.round(width) + ",\"height\":" + Math.round(height) + "}";
    }
}
