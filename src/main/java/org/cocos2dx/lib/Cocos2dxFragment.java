/*
 * Hosts the cocos2d-x GL surface as an Android fragment and bridges Cocos2dxHelper callbacks to
 * the UI. onCreate publishes the fragment and its activity in static fields, creates the
 * Cocos2dxHandler and initialises the helper; onCreateView then builds the GL view and renderer.
 * Dialog and edit-box requests become Messages with integer codes that the handler processes,
 * while edit-text get, set and font calls go straight to the handler. Anything using the handler
 * needs onCreate to have run first, and anything using the GL view needs onCreateView to have run
 * first.
 */
package org.cocos2dx.lib;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public abstract class Cocos2dxFragment extends Fragment implements Cocos2dxHelper.Cocos2dxHelperListener {
	private static final String TAG = Cocos2dxFragment.class.getSimpleName();
	
	/**
	 * Set in onCreate and cleared in onDestroyView, so instance() returns null outside that span;
	 * sContext is never cleared.
	 */
	private static Cocos2dxFragment sInstance = null;
	private static Context          sContext = null;
	
	public static Cocos2dxFragment instance()
	{
		return sInstance;
	}
	
	public static Context getContext()
	{
		return sContext;
	}
	
	private Cocos2dxGLSurfaceView mGLSurfaceView;
	
	public Cocos2dxFragment() {}
	
	private Cocos2dxHandler mHandler;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Publishing these statically lets other classes, such as SAEditBox, reach this fragment
		// through instance() and the activity through getContext().
		sInstance = this;
		sContext  = getActivity();
		
		// Created before Cocos2dxHelper.init, so the handler exists before any listener call that
		// posts to it.
		mHandler = new Cocos2dxHandler(this);
		Cocos2dxHelper.init(getActivity(), this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		mGLSurfaceView = new Cocos2dxGLSurfaceView(getActivity());
		
		if (Cocos2dxFragment.isAndroidEmulator())
		{
			// no stencil buffer on emulators
			mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		} else
		{
			// Red, green, blue and alpha get 8 bits each, with a 16-bit depth buffer and an 8-bit
			// stencil buffer.
			mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
		}
		
		mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		
		Log.d(TAG, String.format("onCreateView()=>%H", mGLSurfaceView));
		
		return mGLSurfaceView;
	}


    @Override
    public void onDestroyView()
    {
		super.onDestroyView();

		sInstance = null;

		// Destroying the view ends the process through the helper, after the static instance has
		// already been cleared.
		Cocos2dxHelper.terminateProcess();
    }	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Cocos2dxHelper.onResume();
		// Pausing and resuming notify the helper first and the GL view second.
		mGLSurfaceView.onResume();
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	
		Cocos2dxHelper.onPause();
    	mGLSurfaceView.onPause();
    }

	@Override
	public void showDialog(final String pTitle, final String pMessage) {
		Message msg = new Message();
		// Message codes used here: 1 shows a dialog, 2 shows the edit box, 3 hides it, 4 reports
		// it closed, 5 sets its content size and 6 sets its position.
		msg.what = 1;
		msg.obj = new Cocos2dxHandler.DialogMessage(pTitle, pMessage);
		mHandler.sendMessage(msg);
	}

	@Override
	public void showEditTextDialog(
		final int xPos, final int yPos,
		final int width, final int height,
		final int textSize,
		final String pTitle, final String pContent,
		final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
		Message msg = new Message();
		msg.what = 2;
		msg.obj = new Cocos2dxHandler.EditBoxMessage(xPos, yPos,
                width, height, textSize, pTitle, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength);
		mHandler.sendMessage(msg);
	}

	@Override
	public void setEditTextPosition(final float x, final float y) {
		Message msg = new Message();
		msg.what = 6;
		// The position is packed as a two-element float array in {x, y} order; the content size
		// below uses {width, height}.
		msg.obj = new float[] {x, y};
		mHandler.sendMessage(msg);
	}

	@Override
	public void setEditTextContentSize(final float width, final float height) {
		Message msg = new Message();
		msg.what = 5;
		msg.obj = new float[] {width, height};
		mHandler.sendMessage(msg);
	}

	@Override
	public void hideEditTextDialog() {
		Message msg = new Message();
		msg.what = 3;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onEditTextDialogClosed() {
		Message msg = new Message();
		msg.what = 4;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public String editTextGetText() {
		// Unlike the calls above, text reads and writes go to the handler directly and are not
		// queued as messages.
		return mHandler.editTextGetText();
	}

	@Override
	public void editTextSetText(final String text) {
		mHandler.editTextSetText(text);
	}

	@Override
	public void editTextSetFont(final int fontSize, final int color) {
		mHandler.editTextSetFont(fontSize, color);
	}

	public EditText getEditText() {
		// no native edit box by default; SAEditBox needs one
		return null;
	}

	public void requestFocus() {
		mGLSurfaceView.requestFocus();
	}
	
	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		// queueEvent runs the runnable on the GL view's render thread.
		mGLSurfaceView.queueEvent(pRunnable);
	}

	private static final boolean isAndroidEmulator() {
		String model = Build.MODEL;
		Log.d(TAG, "model=" + model);
		String product = Build.PRODUCT;
		Log.d(TAG, "product=" + product);
		boolean isEmulator = false;
		if (product != null) {
			// For example, "sdk" matches exactly, "google_sdk" contains "_sdk" and "sdk_x86"
			// contains "sdk_". A null product counts as a device.
			isEmulator = product.equals("sdk")
					|| product.contains("_sdk")
					|| product.contains("sdk_");
		}
		Log.d(TAG, "isEmulator=" + isEmulator);
		return isEmulator;
	}
}
