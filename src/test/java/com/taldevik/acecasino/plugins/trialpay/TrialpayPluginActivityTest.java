package com.taldevik.acecasino.plugins.trialpay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taldevik.acecasino.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TrialpayPluginActivityTest {
    @Test
    public void opensTheOfferWallWithTheDeviceParameters() {
        Intent intent = new Intent().putExtra("url", "https://offers.example/wall?sid=7");
        TrialpayPluginActivity activity = Robolectric.buildActivity(TrialpayPluginActivity.class, intent).setup().get();

        WebView wall = (WebView) ((ViewGroup) activity.findViewById(R.id.main)).getChildAt(0);
        String url = shadowOf(wall).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://offers.example/wall?sid=7&appver="));
        assertTrue(url, url.contains("&androidid=") && url.contains("&mac="));

        activity.findViewById(R.id.backbutton).performClick();
        assertTrue(activity.isFinishing());
    }
}
