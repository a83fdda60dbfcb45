package com.telvator.bfglib.bfgutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small downloads straight to a file, off the calling thread.
 */
public class bfgFileUtils
{
    private static final int TIMEOUT_MS = 30000;

    public interface DownloadListener
    {
        /** {@code error} is null on success. */
        void onDownloadComplete(String url, String localPath, Exception error);
    }

    public static void downloadSmallFile(final String url, final String localPath, final DownloadListener listener)
    {
        bfgUtils.runTaskOnBackgroundThread(new Runnable()
        {
            @Override
            public void run()
            {
                Exception error = null;
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    if (connection.getResponseCode() / 100 != 2)
                    {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    File file = new File(localPath);
                    if (file.getParentFile() != null)
                    {
                        file.getParentFile().mkdirs();
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                    {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                        {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                catch (Exception e)
                {
                    error = e;
                }
                listener.onDownloadComplete(url, localPath, error);
            }
        });
    }
}
