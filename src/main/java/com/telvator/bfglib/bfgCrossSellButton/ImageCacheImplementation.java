package com.telvator.bfglib.bfgCrossSellButton;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.UrlUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * Manages downloaded Cross Sell Button images. Calling code uses this object to load images
 * to the device and to clear the references to images which have been downloaded.
 */
public class ImageCacheImplementation implements ImageCache {
    private static final String TAG = ImageCacheImplementation.class.getSimpleName();

    String mDownloadedFilePath = null;

    HashMap<String, String> mDownloadUrlToFilename = new HashMap<>();
    ArrayList<String> mUrlsInCache = new ArrayList<>();

//region ImageCache
    /**
     * Downloads the image unless it is already cached on the device
     * @param downloadUrl The URL to download the image from
     * @return A localized URL of the image to point to, or null if it could not be loaded
     */
    @Override
    public String loadImageToCache(final String downloadUrl) {
        if (bfgAssert.nullParameter(downloadUrl, "downloadUrl"))
            return null;

        // Downloads block the calling thread until they finish, so the UI thread is refused
        // outside unit tests.
        if (!bfgUtils.unitTesting() && bfgUtils.onUiThread())
            throw  new IllegalThreadStateException("loadImageToCache must not be used on the UI thread");

        final String cacheFilePath = getCacheFilePath(downloadUrl);

        if (cacheFilePath != null) {
            String localizedUrl = null;

            // A URL recorded as cached is downloaded again if its file has since been removed from
            // the device.
            if (mUrlsInCache.contains(downloadUrl)) {
                final File fileToCheck = new File(cacheFilePath);
                localizedUrl = fileToCheck.exists() ? cacheFilePath : downloadFile(downloadUrl, cacheFilePath);
            } else {
                localizedUrl = downloadFile(downloadUrl, cacheFilePath);
            }

            if (localizedUrl != null) {
                // Each URL is recorded once, so the list holds no duplicates however often it is
                // loaded.
                if (!mUrlsInCache.contains(downloadUrl))
                    mUrlsInCache.add(downloadUrl);

                // Return a formatted URL (file://)
                return "file://" + localizedUrl;
            }
        }

        return null;
    }

    /**
     * Clears local references to files which have been downloaded to the device
     */
    @Override
    public void clearCache() {
        // The files themselves stay on the device; only the references are cleared
        mUrlsInCache.clear();
    }
//endregion

//region Internal Methods
    /**
     * Creates an absolute file path on the device for a given url. The cache filename is derived
     * from the download url, so each url always maps to the same cache file path
     * @param downloadUrl URL from which the image is downloaded
     * @return Path to the file for storage
     */
    String getCacheFilePath(final String downloadUrl) {
        // Store the mapping of URLs to filename - for efficiently mapping again
        String filename = null;
        // The filename for a URL is computed once and reused, so repeated loads of the same URL
        // hit the same file.
        if (!mDownloadUrlToFilename.containsKey(downloadUrl)) {
            filename = getUniqueDownloadFilenameFromUrl(downloadUrl);
            mDownloadUrlToFilename.put(downloadUrl, filename);
        } else {
            filename = mDownloadUrlToFilename.get(downloadUrl);
        }
        return String.format("%s/%s", getCacheDir(), filename);
    }

    /**
     * getUniqueDownloadFilenameFromUrl Generates a filename from a download URL by combining the
     * hex hash code of the URL with the file name guessed from the URL
     * @param downloadUrl URL from which the image is downloaded
     * @return A filename to represent the URL
     */
    String getUniqueDownloadFilenameFromUrl(final String downloadUrl) {
        // The hex hash prefix keeps URLs that end in the same file name apart, e.g. two
        // ".../icon.png" URLs on different hosts give different prefixes; hash collisions are
        // still possible.
        return String.format("%s_%s", Integer.toHexString(downloadUrl.hashCode()),
                UrlUtils.guessFileName(downloadUrl, null, null));
    }

    /**
     * downloadFile Performs a call to download a file. All image downloading for the CSB occurs
     * here. This method should be called on a background thread; it uses a Semaphore to force the
     * thread to wait until the download has finished
     * @param downloadUrl The URL to download the image from
     * @param filePath The absolute path to save the downloaded image. This can have a non-standard
     * file extension.
     * @return The path of the downloaded file, or null if the download failed
     */
    String downloadFile(final String downloadUrl, final String filePath) {
        // In unit tests nothing is downloaded; a mocked path is returned instead
        if (bfgUtils.unitTesting()) {
            mDownloadedFilePath = downloadUrl + "_" + filePath;
            return mDownloadedFilePath;
        }

        // The semaphore starts with no permits, so acquire blocks until the download callback
        // releases one on success or failure.
        final Semaphore threadWait = new Semaphore(0);
        // Reset before each download so a failure cannot return the previous download's path.
        mDownloadedFilePath = null;
        bfgFileUtils.downloadSmallFile(downloadUrl, filePath, (final String url, final String localPath, Exception error) -> {

            if (error == null) {
                // Colons in the returned local path are replaced with dots before it is handed
                // back.
                mDownloadedFilePath = localPath.replace(":", ".");

                // Allow calling code to continue
                threadWait.release();
            } else {
                bfgLog.w(TAG, String.format("Download of CSB button image failed unexpectedly. Error: %s",
                        error.getMessage()));

                mDownloadedFilePath = null;

                // Allow calling code to continue
                threadWait.release();
            }
        });

        try {
            // Both callback branches release exactly one permit, so this wait always ends once the
            // download reports back.
            threadWait.acquire();
        } catch (InterruptedException e) {
            // Treat an interruption as a failed download
            return null;
        }

        // The field is shared by all calls, so concurrent downloads on one instance can overwrite
        // each other's result.
        return mDownloadedFilePath;
    }

    File getCacheDir() {
        if (!bfgUtils.unitTesting()) {
            return bfgManager.getBaseContext().getCacheDir();
        } else {
            return new File("UnitTestDirectory");
        }
    }

    //endregion
}
