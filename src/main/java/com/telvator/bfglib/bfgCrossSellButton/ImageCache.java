package com.telvator.bfglib.bfgCrossSellButton;

public interface ImageCache {
    /**
     * Loads an image to the cache causing it to be downloaded if necessary
     * @param downloadUrl The URL to download the image from
     * @return A localized URL of the image if loaded or null if it could not be loaded
     */
    String loadImageToCache(String downloadUrl);
    /**
     * Drops the cache's record of loaded images so later loads check or download again.
     */
    void clearCache();
}
