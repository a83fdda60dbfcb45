/*
 * Works out a dialog's on-screen size in pixels from separate landscape and portrait sizes. The
 * sizes are scaled up on large and extra-large screen layouts, then converted as dp using the
 * activity's display metrics. It also keeps the trace object that the tracing interface hands it.
 */
package com.telvator.bfglib.bfgGdpr;

import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public class bfgGdprBaseDialog extends Fragment implements TraceFieldInterface {
    /**
     * Holds the trace object set through _nr_setTrace; nothing else here reads it.
     */
    public Trace _nr_trace;

    /**
     * Scale factors applied to the caller's sizes before dp conversion, chosen by the screen
     * layout size class.
     */
    private static final float XL_SCREEN_MULTIPLIER = 1.25f;
    private static final float LG_SCREEN_MULTIPLIER = 1.1f;
    private static final float DEFAULT_SCREEN_MULTIPLIER = 1.0f;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    /**
     * The four arguments are treated as dp values, not raw pixels. For example, on an extra-large
     * landscape screen with density 2.0, width_px_land 400 becomes 400 * 1.25 = 500 dp, which is
     * 1000 px. Needs the fragment to be attached, since it reads resources and the activity's
     * window.
     */
    Point getLayoutSize(int width_px_land, int height_px_land, int width_px_por, int height_px_por) {

        Point layoutSize;
        float screen_multiplier = DEFAULT_SCREEN_MULTIPLIER;

        // Scale the dialog size up on large and extra-large screens
        int owner = this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (owner) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screen_multiplier = XL_SCREEN_MULTIPLIER;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screen_multiplier = LG_SCREEN_MULTIPLIER;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            default:
                break;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int LANDSCAPE = 0;
        final int PORTRAIT = 1;
        // Orientation is judged from the current display size, not from the configuration. A
        // square display counts as portrait.
        int orientation = (metrics.widthPixels > metrics.heightPixels) ?
                LANDSCAPE : PORTRAIT;

        layoutSize = new Point();

        switch (orientation) {
            case LANDSCAPE:
                layoutSize.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_px_land * screen_multiplier, metrics);
                layoutSize.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_px_land * screen_multiplier, metrics);
                break;
            default:
                layoutSize.x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_px_por * screen_multiplier, metrics);
                layoutSize.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_px_por * screen_multiplier, metrics);
                break;
        }

        return layoutSize;
    }
}
