/*
 * Wraps a bitmap held in native memory under an int handle, made of mNumFrames frames laid side by
 * side across mWidth. Frames are written with setBitmapFrame, which creates the handle on first
 * use. They are read back as Java bitmaps, whole frames or arbitrary rectangles, cached through
 * weak references so repeat reads can reuse a bitmap still alive. release frees the native side,
 * and finalize asserts that this was done.
 */
package com.taldevik.acecasino.nativelib;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import junit.framework.Assert;

public class NativeBitmap {

    // Native methods
    private native int initBitmap(int frames);
    private native void releaseBitmap(int handle);
    private native void storeBitmapFrame(int handle, Bitmap bmp, int frame);
    private native void getBitmap(int handle, Bitmap bmp);
    private native void getBitmapFrame(int handle, Bitmap bmp, int frame);
    private native void getBitmapRect(int handle, Bitmap bmp, Rect src);

    // Load the native library
	static {
	    System.loadLibrary("native-bitmap");
	} 

	// Instance
    private int mWidth, mHeight;
    private int mNumFrames;
    /**
     * Every read asserts this is non-zero, so at least one frame must be stored before reading.
     */
    private int mHandle = 0; // 0 is an invalid handle value
    private SparseArray<WeakReference<Bitmap>> mBitmapRefs = new SparseArray<WeakReference<Bitmap>>();
    /**
     * Created lazily on the first rectangle read; keyed by Rect, which compares by its
     * coordinates.
     */
    private HashMap<Rect, WeakReference<Bitmap>> mBitmapRectRefs = null;
    
    public NativeBitmap(int width, int height, int numFrames){
        mWidth = width;
        mHeight = height;
        mNumFrames = numFrames;
    }
	
	/**
	 * Returns the cached bitmap for an equal Rect if it has not been collected. Otherwise it
	 * copies the region out of native memory into a new ARGB_8888 bitmap of the rect's size.
	 */
	public Bitmap getBitmapRect(Rect src){
	    Assert.assertTrue(isValid());
	    
	    if(mBitmapRectRefs == null) mBitmapRectRefs = new HashMap<Rect, WeakReference<Bitmap>>();
	    
	    Bitmap bmp = null;
	    WeakReference<Bitmap> ref = mBitmapRectRefs.get(src);
	    if(ref != null) bmp = ref.get();
	    if(bmp == null){
	        bmp = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
	        getBitmapRect(mHandle, bmp, src);
	        mBitmapRectRefs.put(src, new WeakReference<Bitmap>(bmp));
	    }
	    return bmp;
	}
	
	public Bitmap getBitmapFrame(int frame)
	{
	    Assert.assertTrue(isValid());
	    Assert.assertTrue(frame < mNumFrames);
	    
	    Bitmap bmp = null;
	    if(mBitmapRefs.get(frame) != null)
	        bmp = mBitmapRefs.get(frame).get();
	    if(bmp == null){
	        // Each frame takes an equal share of the width; for example, a width of 300 with 3
	        // frames gives 100-pixel frames, and any remainder is dropped by integer division.
	        bmp = Bitmap.createBitmap(mWidth/mNumFrames, mHeight, Bitmap.Config.ARGB_8888);
	        getBitmapFrame(mHandle, bmp, frame);
	        mBitmapRefs.put(frame, new WeakReference<Bitmap>(bmp));
	    }
	    return bmp;
	}

	public void setBitmapFrame(int frame, Bitmap bmp)
    {
        Assert.assertTrue(frame < mNumFrames);
        Assert.assertTrue(bmp.getConfig() == Bitmap.Config.ARGB_8888);
        if(isValid() == false) mHandle = initBitmap(mNumFrames);
        storeBitmapFrame(mHandle, bmp, frame);
        // The passed bitmap is recycled after copying, so the caller must not draw or reuse it.
        bmp.recycle();
    }

	/**
	 * Clears both caches before freeing the handle; bitmaps already handed out stay usable as Java
	 * objects.
	 */
	public void release(){
        if(mBitmapRectRefs != null) mBitmapRectRefs.clear();
        mBitmapRefs.clear();
	    releaseBitmap(mHandle);
	    mHandle = 0;
	}

	public boolean isValid() { return mHandle != 0; }
	public int getHeight() { return mHeight; }
	public int getWidth() { return mWidth; }
	
	@Override
	protected void finalize() throws Throwable {
	    Assert.assertFalse(isValid());
		super.finalize();
	}
}
