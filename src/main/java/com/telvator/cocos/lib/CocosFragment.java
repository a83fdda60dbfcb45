package com.telvator.cocos.lib;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvator.cocos.lib.plugin.GeneralUtilsPlugin;
import com.telvator.cocos.lib.plugin.InAppPurchasePlugin;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.VideoViewPlugin;

import java.util.HashMap;

import junit.framework.Assert;

import org.cocos2dx.lib.Cocos2dxFragment;

/**
 * Fragment hosting the cocos2d-x game; owns the named plugin registry and is reached statically
 * through instance() by the native bridge helpers.
 */
public class CocosFragment extends Cocos2dxFragment {
	protected static String sLoadData = null;
	
	static {
		// Runs once when the class loads, so every native method in this package has its library
		// before any fragment exists.
		System.loadLibrary("game");
	}
	
	public static void setLoadData(String newData) {
		sLoadData = newData;
	}
	
	public static String getLoadData() {
		return sLoadData;
	}

	// Plugin handling
	private HashMap<String, NativePlugin> mPlugins = new HashMap<String, NativePlugin>();

	// Superclass
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Plugins are created before NativeInit so native code that calls back into a plugin on
		// startup finds it registered.
		createPlugins();
		SANativeUtil.NativeInit();
	}

	public static CocosFragment instance() {
		return (CocosFragment) Cocos2dxFragment.instance();
	}
	
	/**
	 * Convenience method to make it easier to override the Fragment when creating
	 * the view. This will avoid having to duplicate all of the internal View
	 * creation.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the parent's view unchanged; subclasses override this to wrap or replace the
		// root.
		View fragmentRoot = super.onCreateView(inflater, container, savedInstanceState);

		return fragmentRoot;
	}

	@Override
	public void onDestroy() {
		// Destroy the NativePlugin plugins
		for (NativePlugin plugin : mPlugins.values()) {
			// Each plugin is destroyed before the parent fragment tears down, while the activity
			// is still attached.
			plugin.destroy();
		}
		SAKeyboardDelegate.unregisterForLayoutUpdates();
		super.onDestroy();
	}
	
	public void playTrialPayVideo() {
		Assert.fail();
	}
	
	/**
	 * Register your plugin instances here. If you have a lot of "complicated"
	 * plugins, you might want to set this up so it registers them asynchronously.
	 */
	protected void createPlugins() {
		this.registerPlugin("General", GeneralUtilsPlugin.class);
		this.registerPlugin("Purchasing", InAppPurchasePlugin.class);
		this.registerPlugin("VideoView", VideoViewPlugin.class);
	}

	/**
	 * Register a new plugin with the given name
	 */
	@SuppressWarnings("deprecation")
	protected final void registerPlugin(String pluginName, Class<? extends NativePlugin> pluginClass) {
		try {
			// Let's instantiate the plugin
			NativePlugin plugin = pluginClass.newInstance();
			// The plugin is stored before init runs, so init can look up itself or earlier plugins
			// by name; a name already in use replaces the older instance without destroying it.
			this.mPlugins.put(pluginName, plugin);
			plugin.init(this.getActivity());
		} catch (Exception ex) {
			DbgUtils.loge(ex);
			// Any failure to construct or init a plugin fails hard rather than leaving a partial
			// registry.
			junit.framework.Assert.fail("Failed to register plugin " + pluginName + ": " + ex.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	protected String getStoredValue (String key) {
		return SANativeUtil.getStoredValue_Internal(key);	
	}
	
	/**
	 * Exposed for use by plugins
	 */
	public NativePlugin getPlugin(String pluginName) {
		return this.mPlugins.get(pluginName);
	}

	public void onActivityResult(int requestCode, int resultCode, android.content.Intent intent) {
		for (NativePlugin plugin : mPlugins.values()) {
			// Plugins are offered the result in map iteration order, which is unspecified; the
			// first one that returns true consumes it.
			if (plugin.handleActivityResult(requestCode, resultCode, intent)) {
				break;
			}
		}
	}

	public void dispatchNative(String nn, String jp) {
		
	}
	
	String getGLViewSize() {	
		DisplayMetrics metrics = CocosFragment.instance().getResources().getDisplayMetrics();
		DbgUtils.logf("COCOS DISPLAY METRICS WIDTH: %s", metrics.widthPixels);
		DbgUtils.logf("COCOS DISPLAY METRICS HEIGHT: %s", metrics.heightPixels);
		DbgUtils.logf("COCOS DISPLAY METRICS DENSITY: %s", metrics.density);
		// Builds the JSON by hand, e.g. {"width":1080,"height":1920,"density":3.0}.
		return "{\"width\":" + metrics.widthPixels + ",\"height\":" + metrics.heightPixels + ",\"density\":" + metrics.density + "}";
	}
	
}
