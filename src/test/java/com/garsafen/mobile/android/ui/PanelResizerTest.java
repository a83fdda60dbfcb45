package com.garsafen.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PanelResizerTest {
    @Test
    public void postsScaledSizesThatFitInsideTheScreen() {
        final List<Message> posted = new ArrayList<>();
        Handler animator = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(Message.obtain(msg));
            }
        };
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        metrics.widthPixels = 720;
        metrics.heightPixels = 1280;
        PanelResizer resizer = new PanelResizer(animator, new ScreenMetrics(metrics));

        resizer.reportDimensions("300", "400.5");
        resizer.reportDimensions("360", "400");  // 720 px: as wide as the screen
        resizer.reportDimensions("0", "400");
        resizer.reportDimensions("wide", "400");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, posted.size());
        assertEquals(45, posted.get(0).what);
        PanelDimensions dimensions = (PanelDimensions) posted.get(0).obj;
        assertEquals(600, dimensions.width());
        assertEquals(801, dimensions.height());
    }
}
