package com.taldevik.acecasino.plugins;

import android.app.Activity;
import android.content.Context;

import com.taldevik.acecasino.Main;

import java.io.File;
import java.io.FileFilter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CacheControlPlugin extends CordovaPlugin
{
    /**
     * Executes the request.
     *
     * @param action
     *            The action to execute.
     * @param args
     *            JSONArry of arguments for the plugin.
     * @param callbackContext
     *            The callback context used when calling back into JavaScript.
     * @return True if the action was valid, false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean isFound = true;

        if ("clearAll".equals(action))
        {
            clearApplicationCache(cordova.getActivity());
            clearAppLocalStorage(cordova.getActivity());
        }
        else if ("clearByPattern".equals(action))
        {
            // optString returns an empty string when no argument is given. The pattern must match
            // the whole file name, as String.matches requires.
            clearApplicationCache(cordova.getActivity(), args.optString(0));
        }
        else
        {
            isFound = false;
        }

        // Unknown actions get no callback and return false so Cordova reports them.
        if (isFound)
        {
            callbackContext.success();
        }

        return isFound;
    }

    /**
     * Clears application cache
     * @param context Context to use when accessing cache
     */
	public static void clearApplicationCache(Context context)
	{
		File dir = getCacheDir(context);
		// listFiles returns null if the directory cannot be read, and this loop would then throw.
		File[] files = dir.listFiles();
		for (File file : files)
		{
			deleteFileOrDirectory(file);
		}
	}

	/**
     * Clears all files within the cache directory matching the specified pattern.
     * @param context Context used to access cache
     * @param pattern Regex pattern used to filter file names
     */
	public static void clearApplicationCache(Context context, final String pattern)
	{
        FileFilter filter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                // Only top-level entries are tested. A matching directory is deleted with
                // everything in it.
                return pathname.getName().matches(pattern);
            }
        };

        File cacheDir = getCacheDir(context);
        File[] files = cacheDir.listFiles(filter);
		for (File file : files)
		{
			deleteFileOrDirectory(file);
		}
	}

	/**
     * Clears local storage through the js bridge
     * @param activity Activity used to get access to main ui thread
     */
    public static void clearAppLocalStorage(Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checks for localStorage first because the WebView may have none.
                String js = "if (window.localStorage != null) { window.localStorage.clear(); }";

                Main.callJS(js);
            }
        });
    }

    /**
     * Retrieves cache files directory. Uses external storage directory when it exists.
     * Otherwise uses internal storage cache directory.
     * @param context Context used to access cache
     * @return the cache directory
     */
    private static File getCacheDir(Context context)
    {
        // External cache is preferred. It is null when external storage is unavailable, so the
        // internal cache is used instead.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null)
        {
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }

    /**
     * Deletes file or directory.
     * If directory, recursively deletes all contained files and folders.
     * @param file File, which will be deleted
     * @return true if deleted, otherwise false
     */
    private static boolean deleteFileOrDirectory(File file)
    {
        if (file == null)
        {
            return true;
        }

        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            // Stops at the first child that cannot be deleted, leaving the remaining siblings and
            // the parent in place.
            for (File child : children)
            {
                if (!deleteFileOrDirectory(child))
                {
                    return false;
                }
            }
        }

        // For a directory this succeeds only if every child was removed first, because File.delete
        // cannot remove non-empty directories.
        return file.delete();
    }
}
