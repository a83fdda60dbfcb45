/*
 * Full-screen activity that shows a web page from the url extra, with the app version, Android ID
 * and Wi-Fi MAC appended as query parameters. openOfferWall builds the WebView once and attaches
 * it to the layout's main container. On a configuration change the view is detached, the layout is
 * inflated again and the same WebView is re-attached, so its page survives. Inside the view, http
 * and https links load in place, and any other URL goes to the system as an ACTION_VIEW intent.
 * The back key and the back button step through the WebView history before falling back to leaving
 * the activity.
 */
package com.taldevik.acecasino.plugins.trialpay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.taldevik.acecasino.R;

public class TrialpayPluginActivity extends Activity {

	private ViewGroup mOfferWallContainer;
	private WebView mOfferWallWebView;
	private View.OnClickListener mBackOutListener;
	private String trialpayUrl;
	/**
	 * Scroll position as a fraction of content height, from calculateProgression. It is recorded
	 * on configuration change and on state save.
	 */
	private float mProgressToRestore = 0;
	private static final String SCROLL_PROGRESS = "ScrollProgress";	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.external_page_2);

		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		
		// Any exception in this block, such as a missing url extra, skips opening the page and is
		// only logged. The activity and its back button remain.
		try
		{
			String url = this.getIntent().getExtras().getString("url");
			String androidId = Settings.Secure.getString(getContentResolver(),
			Settings.Secure.ANDROID_ID);
			String appver = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String mac = info.getMacAddress();
			// Removes the colons so the MAC appears as 12 hex digits in the query string.
			mac = mac.replaceAll(":", "");
			// Parameters are joined with & rather than ?, so the url extra must already carry a
			// query string.
			url = url + "&appver=" + appver + "&androidid=" + androidId + "&mac=" + mac;
			trialpayUrl = url;
			boolean success = openOfferWall();
			if (!success)
			{
				Log.d("TrialpayPlugin","Failed to open offer wall");
			}
		}
		catch (Exception e)
		{
			Log.d("TrialpayPlugin","Failed to create activity: "+e.toString());
		}

		// Shared with onConfigurationChanged, which binds it again to the new back button after
		// inflating the layout.
		mBackOutListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOfferWallWebView != null && mOfferWallWebView.canGoBack())
				{
					mOfferWallWebView.goBack();
				}
				else
				{
					onBackPressed();
				}
			}
		};		
		
		((Button)this.findViewById(R.id.backbutton)).setOnClickListener(mBackOutListener);		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// A view can have only one parent. Detaching the WebView from the old container lets
		// openOfferWall add the same instance, with its loaded page, to the new layout.
		if (mOfferWallContainer != null)
		{
			if (mOfferWallWebView != null)
			{
				mProgressToRestore = calculateProgression(mOfferWallWebView);
				mOfferWallContainer.removeView(mOfferWallWebView);
			}
		}
		super.onConfigurationChanged(newConfig);
		
		// Inflating the layout again creates a fresh backbutton, so the listener has to be set
		// again.
		setContentView(R.layout.external_page_2);
		((Button)findViewById(R.id.backbutton)).setOnClickListener(mBackOutListener);			
		openOfferWall();
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (mOfferWallWebView != null)
		{
			// saveState writes the WebView history into the same bundle, alongside the scroll
			// fraction.
			mOfferWallWebView.saveState(outState);
			mProgressToRestore = calculateProgression(mOfferWallWebView);
			outState.putFloat(SCROLL_PROGRESS, mProgressToRestore);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restore the progress
		mProgressToRestore = savedInstanceState.getFloat(SCROLL_PROGRESS);
		// Restore the state of the TrialPay view
		mOfferWallWebView.restoreState(savedInstanceState);
	}

	private boolean openOfferWall()
	{
		boolean success = false;

		// A null or empty URL, for example after onCreate failed, leaves the container empty and
		// returns false.
		if (trialpayUrl != null && trialpayUrl.length() != 0)
		{
			mOfferWallContainer = (ViewGroup) findViewById(R.id.main);
			// The WebView is created and its URL loaded only once. Later calls just attach it to
			// the current container.
			if (mOfferWallWebView == null)
			{
			mOfferWallWebView = new WebView(this);
			// -1 is MATCH_PARENT for both width and height.
			mOfferWallWebView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			WebSettings webSettings = mOfferWallWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			mOfferWallWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mOfferWallWebView.loadUrl(trialpayUrl);
			mOfferWallWebView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					Log.d("TrialpayPlugin","Opening child pane with url: "+url);
					// Returning true for every URL keeps all navigation under this client: web
					// links reload in the same view and the rest go to the system.
					if (url.startsWith("http:") || url.startsWith("https:"))
					{ 
						view.loadUrl(url); 
					} 
					else
					{
						if (url.startsWith("tpbow"))
						{
							// Drops the five-character tpbow prefix, so tpbowfoo:bar becomes
							// foo:bar.
							url = url.substring(5);
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// With component and selector cleared, the intent stays implicit and is
						// matched only by handlers in the browsable category.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivity(intent);
					}
					return true;
				}
			});
			}
			mOfferWallContainer.addView(mOfferWallWebView);
		success = true;
		}
		return success;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is intercepted only while the WebView exists and is visible. Otherwise the default
		// handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mOfferWallWebView != null) && (mOfferWallWebView.getVisibility() == View.VISIBLE))
		{
			goBack(keyCode, event);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}	

	private void goBack(int keyCode, KeyEvent event)
	{
		if (mOfferWallWebView.canGoBack())
		{
			mOfferWallWebView.goBack();
		}
		else
		{
			// With no history left, this falls back to the default Back key handling.
			super.onKeyDown(keyCode, event);
		}
	}

	private float calculateProgression(WebView content)
	{
		// Example: top 0, scroll 500 and content height 2000 give (500 - 0) / 2000 = 0.25. A
		// content height of zero gives NaN or Infinity instead of throwing.
		float positionTopView = content.getTop();
		float contentHeight = content.getContentHeight();
		float currentScrollPosition = content.getScrollY();
		float percentWebview = (currentScrollPosition - positionTopView) / contentHeight;
		return percentWebview;
	}	
	
}
