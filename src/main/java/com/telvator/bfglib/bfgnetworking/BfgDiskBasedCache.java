package com.telvator.bfglib.bfgnetworking;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Volley's disk cache for the SDK's downloaded images, in its own directory and size.
 */
public class BfgDiskBasedCache extends DiskBasedCache
{
    public BfgDiskBasedCache(File rootDirectory, int maxCacheSizeInBytes)
    {
        super(rootDirectory, maxCacheSizeInBytes);
    }
}
