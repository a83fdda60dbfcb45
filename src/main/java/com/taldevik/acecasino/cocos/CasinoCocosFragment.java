/*
 * Hosts a Cocos GL view alongside a native web view and decides which of the two is in front,
 * paused or running. `start` stops any running Cocos scene and shows the native view. It then
 * waits for the SAKit bundle and either restarts Cocos or adds a new fragment under `R.id.root`.
 * Script code drives the layering through `pushView`, `popView` and `resetViewStack`, which share
 * one static stack of view types. Its top, or COCOS when the stack is empty, is the view shown.
 * `sCocosPaused` records the last layering applied so that `onResume` can keep a hidden GL view
 * paused.
 */
package com.taldevik.acecasino.cocos;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telvator.cocos.lib.CocosFragment;
import com.telvator.cocos.lib.SANativeUtil;
import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.GCMIntentService;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.R;

import java.util.Stack;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Static state lives outside any fragment instance, so the stack, ID and URL carry over when a new
 * fragment is added.
 */
public class CasinoCocosFragment extends CocosFragment {
    enum ViewType {
        NATIVE,
        COCOS,
    }
    
    private static String sComboID = null;
    private static String sServerUrl = null;
    
    /**
     * Top element is the view type that should be in front; an empty stack means COCOS.
     */
    private static Stack<ViewType> sViewStack = new Stack<ViewType>();
    
    /**
     * True after NATIVE was last applied and false after COCOS; read only by onResume.
     */
    private static boolean sCocosPaused = false;
    
    public static CasinoCocosFragment instance() {
        return (CasinoCocosFragment)CocosFragment.instance();
    }
    
    public static void setComboID(String cid) {
        sComboID = cid;
    }
    
    public static void setServerURL(String url) {
        sServerUrl = url;
    }
    
    public static String getComboID() {
        return sComboID;
    }
    
    public static String getServerUrl() {
        return sServerUrl;
    }
    
    /**
     * If a fragment already exists, Cocos is stopped on the GL thread first and the native view is
     * raised. This happens before the bundle is prepared. On success the view is restored from the
     * stack, and Cocos is either restarted or a fresh fragment is added when none exists yet.
     */
    public static void start(final Activity activity) {
        if (instance() != null) {
            instance().runOnGLThread(new Runnable() {
               public void run() {
                   DbgUtils.logf("STOPPING COCOS...");
                   Cocos2dxHelper.nativeStopCocos();
               }
            });
            toggleView(ViewType.NATIVE);
        }
        
        // Builds the URL by plain concatenation, so sServerUrl must already end in a separator; a
        // null value yields the text "null" in the URL.
        String fullServerURL = "https://" + sServerUrl + "cardace";
        SAKitBundleDownloader.instance().prepareSAKit(sComboID, fullServerURL, null, new OnSAKitReadyListener() {
            @Override
            public void onSAKitReady(boolean success, boolean didUpdate) {
                // Script code hears the result on failure too; every later step runs only on
                // success.
                Main.callJS("SAKitUtil.getInstance().setSAKitDownloadSuccess(%s);", Boolean.valueOf(success));
                if (success) {
                    if (sViewStack.empty()) {
                        toggleView(ViewType.COCOS);
                    } else {
                        toggleView(sViewStack.peek());
                    }
                    
                    if (instance() != null) {
                        CasinoCocosFragment.instance().runOnGLThread(new Runnable() {
                            public void run() {
                                DbgUtils.logf("STARTING COCOS...");
                                Cocos2dxHelper.nativeStartCocos();
                            }
                        });
                    } else if (!activity.isFinishing()) {
                        FragmentManager manager = activity.getFragmentManager();
                        FragmentTransaction transaction = manager.beginTransaction();
                        transaction.add(R.id.root, new CasinoCocosFragment());
                        // commitAllowingStateLoss lets the add go through even if the activity has
                        // already saved its state.
                        transaction.commitAllowingStateLoss();
                    }
                    
                    Main.tryStartTrialpay(sServerUrl, sComboID);
                }
            }
        });
    }
    
    public static void pushView(String name) {
        // valueOf throws IllegalArgumentException for any name other than NATIVE or COCOS, before
        // the stack is touched.
        ViewType type = ViewType.valueOf(name);
        sViewStack.push(type);
        toggleView(type);
    }
    
    /**
     * Removes only the topmost entry of the given type and keeps the order of the rest. For
     * example, with COCOS, NATIVE, COCOS from bottom to top, popView("NATIVE") moves the top COCOS
     * aside and pops NATIVE. It then pushes COCOS back, leaving COCOS, COCOS. If the type is
     * absent, the stack ends up unchanged.
     */
    public static void popView(String name) {
        ViewType type = ViewType.valueOf(name);
        
        // Pop elements until we get to the one we were looking for
        Stack<ViewType> temp = new Stack<ViewType>();
        while (!sViewStack.empty()) {
            if (sViewStack.peek() == type) {
                sViewStack.pop();
                break;
            }
            temp.push(sViewStack.pop());
        }
        
        // Add elements back in
        while (!temp.empty()) {
            sViewStack.push(temp.pop());
        }
        
        if (sViewStack.empty()) {
            toggleView(ViewType.COCOS);
        } else {
            toggleView(sViewStack.peek());
        }
    }
    
    public static void resetViewStack() {
        sViewStack.clear();
        toggleView(ViewType.COCOS);
    }
    
    /**
     * Does nothing when no fragment exists, so the layering is applied only once the fragment is
     * in place. The work is posted to the UI thread, and the view in front keeps focus. Only the
     * GL view is paused or resumed.
     */
    private static void toggleView(final ViewType view) {
        // Nothing to do until the CocosFragment has been added
        if (instance() != null) {
            instance().getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Cocos2dxGLSurfaceView cocosView = (Cocos2dxGLSurfaceView)instance().getView();
                    View nativeView = instance().getActivity().findViewById(R.id.webRoot);
                    
                    switch (view) {
                        case NATIVE:
                            nativeView.bringToFront();
                            nativeView.requestFocus();
                            nativeView.requestLayout();
                            
                            cocosView.onPause();
                            sCocosPaused = true;
                            break;
                        case COCOS:
                            cocosView.bringToFront();
                            cocosView.requestFocus();
                            cocosView.requestLayout();
                            
                            cocosView.onResume();
                            sCocosPaused = false;
                            break;
                    }
                }
            });
        }
    }
    
    public static void performAction(final String action, final String data) {
        if (instance() != null) {
            // The action runs on the GL thread and a redraw is then requested from the UI thread,
            // so the GL view draws a frame after the action is queued.
            instance().runOnGLThread(new Runnable() {
                @Override
                public void run() {
                	SANativeUtil.performAction(action, data);
                }
            });
            instance().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Cocos2dxGLSurfaceView)instance().getView()).requestRender();
                }
            });
        }
    }
    
    public static void onActivityResultStatic(int requestCode, int resultCode, Intent data) {
        // Assumes a fragment exists; with none, instance() is null and this throws
        // NullPointerException.
        instance().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public EditText getEditText() {
        return (EditText)instance().getActivity().findViewById(R.id.nativeEditText);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The superclass resume would restart rendering. Re-applying NATIVE pauses the GL view
        // again when it was hidden or when the stack top is NATIVE.
        if (sCocosPaused || (!sViewStack.empty() && sViewStack.peek() == ViewType.NATIVE)) {
            toggleView(ViewType.NATIVE);
        }
    }
    
    @Override
    public void dispatchNative(final String notificationName, final String data) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // notificationName is wrapped in single quotes as a string, but data is inserted
                // as is, so it must already be a valid script expression such as JSON.
                Main.callJS("DispatchObject.performAction('%s', %s);", notificationName, data);
            }
        });
    }
    
    @Override
    protected void createPlugins() {
        super.createPlugins();
        registerPlugin(CocosLoaderPlugin.TAG, CocosLoaderPlugin.class);
    }
    
    @Override
    protected String getStoredValue(String key) {
        String val = "";
        String result = null;
        if (key.equals("appName")) {
            val = "Casino";
        } else if (key.equals("gcmID")) {
            // getDevIDBlocking may wait, and that delay lands on whichever thread asked for the
            // value.
            val = GCMIntentService.getDevIDBlocking();
        } else {
            result = super.getStoredValue(key);
        }
        
        if (result == null) {
            result = JSONObject.quote(val);
        }
        return result;
    }

    @Override
    public void playTrialPayVideo() {
        Main.playTrialPayVideo();
    }
}
