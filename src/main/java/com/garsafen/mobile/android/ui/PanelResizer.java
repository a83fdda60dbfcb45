/*
 * Turns a width and height reported as text by a web view into a resize request. reportDimensions
 * parses both strings and scales them to pixels through ScreenMetrics. It then checks them against
 * the screen size, and only if they pass does it post a message carrying the PanelDimensions to
 * the view animator handler. Sizes that cannot be parsed or fall outside the screen are logged or
 * dropped, and no message is sent for them.
 */
package com.garsafen.mobile.android.ui;

import android.os.Handler;

import logging.AppLogger;

public class PanelResizer {
    private static final String LOG_TAG = "Panel Resizer";
    private Handler viewAnimatorHandler;
    private ScreenMetrics screenDetails;
    
    public PanelResizer(Handler viewAnimatorHandler, ScreenMetrics screenDetails) {
        this.viewAnimatorHandler = viewAnimatorHandler;
        this.screenDetails = screenDetails;
    }
    
    public void reportDimensions(String width, String height) {
        AppLogger.log(LOG_TAG, "Webview reported these dimensions: " + width + "x" + height);
        
        PanelDimensions dimensions = getScaledPanelDimensions(width, height);
        
        // A null here covers both a parse failure and a size outside the screen, so the handler
        // only ever receives dimensions that passed the check.
        if(dimensions != null) {
            // 45: resize message understood by the view animator handler
            viewAnimatorHandler
                .obtainMessage(45, dimensions)
                .sendToTarget();
        }
    }

    
    private PanelDimensions getScaledPanelDimensions(String widthString, String heightString) {
        PanelDimensions dimensions = null;
        try {
            double basicWidth = Double.parseDouble(widthString);
            double basicHeight = Double.parseDouble(heightString);
            
            // Parsing accepts fractional values such as "320.5"; turning them into whole pixels is
            // left to toPixels.
            int scaledWidth = screenDetails.toPixels(basicWidth);
            int scaledHeight = screenDetails.toPixels(basicHeight);
            
            dimensions = new PanelDimensions(scaledWidth, scaledHeight);
        } catch (NumberFormatException e) {
            AppLogger.log(LOG_TAG, "Webview reported invalid dimensions: " + widthString + "x" + heightString);
            return null;
        }
        
        if (!dimensionsAreValid(dimensions)) {
            dimensions = null;
        }

        return dimensions;
    }
    
    
    private boolean dimensionsAreValid(final PanelDimensions dimensions) {
        int width = dimensions.width();
        int height = dimensions.height();
        
        // Each side must be above zero and strictly below the matching screen size. A width that
        // scales to exactly 1080 on a 1080-pixel-wide screen is rejected, just as a width of 0 is.
        return (width > 0)
                && (width < screenDetails.screenWidth())
                && (height > 0)
                && (height < screenDetails.screenHeight());
    }
}
