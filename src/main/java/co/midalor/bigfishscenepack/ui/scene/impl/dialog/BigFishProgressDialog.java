/*
 * Progress dialog scene that shows a status message and an optional cancel button inside a modal
 * window layout. Its content view hosts the progress widget. The "cancel" and "dismiss" taps are
 * bound to static wrapper listeners, and each new instance points their inner listener at itself,
 * so taps reach the most recently constructed dialog. Cancel visibility is kept in a static field,
 * so it carries over between instances and is reapplied when the view is created. Both taps, and
 * back while the button is visible, call the cancel handler, reset visibility to GONE and close
 * the dialog.
 */
package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class BigFishProgressDialog extends BigFishDialogScene
{
    private static final String TAG = BigFishProgressDialog.class.getSimpleName();
    
    public static final String FRAGMENT_TAG = "co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog";
    
    public static final String SCENE_NAME = "Progress";
    
    public static final String PROGRESS_WIDGET_XML_FILE_NAME = "ProgressWidget.xml";
    
    public static final String PROGRESS_WIDGET_CSS_FILE_NAME = "ProgressWidget.css";
    
    /**
     * Forwards to mListener only when it is set. This lets the registered listener object stay
     * fixed while its target changes.
     */
    private static final class OnClickListenerWrapper implements View.OnClickListener
    {
        private View.OnClickListener mListener;
        
        @Override
        public final void onClick(View v)
        {
            if (mListener != null)
            {
                mListener.onClick(v);
            }
        }
    }
    
    private static ViewGroup sRootView;
    
    private static OnClickListenerWrapper sOnCancelTapListener = new OnClickListenerWrapper();
    
    private static OnClickListenerWrapper sOnDismissTapListener = new OnClickListenerWrapper();    
    
    private RaveProgressDisplay.CancelHandler mCallback;
    
    private CharSequence mMessage;
    
    private boolean mIsActive;
    
    /**
     * Static and shared by every instance. The setter only ever stores GONE or VISIBLE.
     */
    private static int sCancelButtonVisibility = View.GONE;
    
    public static class Builder extends AbsPWidgetBuilder
    {
    	public static final String PEGASUS_XML_TAG_NAME = "progress-widget";
    }
    
    public static void initializeProgressDialog(Context context)
    {
    }
    
    public BigFishProgressDialog(Activity currentActivity)
    {
        super(currentActivity);
        
        this.addOnTapListener("cancel", sOnCancelTapListener);
        
        this.addOnTapListener("dismiss", sOnDismissTapListener);
        
        // Replacing the target means that taps through the shared wrappers now act on this
        // instance, not on any earlier dialog.
        sOnCancelTapListener.mListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View viewInstance)
            {
                if (mCallback != null)
                {
                    mCallback.onCancel();
                }
                
                sCancelButtonVisibility = View.GONE;
                
                // Cancel closes with finish(true), while the dismiss tap and back use dismiss().
                BigFishProgressDialog.this.finish(true);
            }
        };
        
        sOnDismissTapListener.mListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View viewInstance)
            {
                if (mCallback != null)
                {
                    mCallback.onCancel();
                }
                
                sCancelButtonVisibility = View.GONE;
                
                BigFishProgressDialog.this.dismiss();
            }
        };
    }
    
    @Override
    public ViewGroup createDefaultRootView()
    {
        ViewGroup rootView = super.createDefaultRootView();
        
        // For a non-null root this check always passes, so it acts as a null check.
        if (rootView instanceof ViewGroup)
        {
            loadSceneXML("ModalWindowWidget.xml", rootView);
            applyCSS("ModalWindowWidget.css", rootView);
            
            // When the modal window has a single child, its background is set to colour 0, which
            // is fully transparent.
            if(rootView.getChildCount() == 1)
            {
                // Clear the background of the modal window's single child
                View view = rootView.getChildAt(0);
                if(view != null)
                    view.setBackgroundColor(0);
            }
            View contentContainerView = findViewByXMLId("content-view");
            if (contentContainerView instanceof ViewGroup)
            {
                ViewGroup contentRoot = (ViewGroup)contentContainerView;
                // onSceneViewCreated is called last, after the content view is set up and
                // hashTaggedIds has run over the whole root.
                onSetupContentView(contentRoot);
                hashTaggedIds(rootView);
                onSceneViewCreated(contentRoot);
            }
        }
        return rootView;
    }
    
    @Override
    protected String getXmlResourceFileName() 
    {
        return PROGRESS_WIDGET_XML_FILE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() 
    {
        return PROGRESS_WIDGET_CSS_FILE_NAME;
    }
    
    public void setMessage(CharSequence message)
    {
        mMessage = message;
        
        // Before the view is created, the message is only stored; onSceneViewCreated applies it
        // later.
        if(mIsActive)
            updateMessage();
    }
    
    public void setCallback(RaveProgressDisplay.CancelHandler callBack)
    {
        mCallback = callBack;
    }
    
    @Override
    public void onSceneViewCreated(ViewGroup rootView)
    {
        // From here on, setMessage updates the label immediately.
        mIsActive = true;
        
        updateMessage();
        
        setCancelButtonVisibility(sCancelButtonVisibility);
    }

    private void updateMessage()
    {
        View viewMessage = findViewByXMLId("status-label");
        
        if (viewMessage instanceof TextView)
        {
            ((TextView)viewMessage).setText(mMessage);
        }
        else
        {
            RaveLog.e(TAG, "Error finding status label");
        }
    }
    
    @Override
    public void onBackPressed() 
    {
        // While the cancel button is hidden, back is ignored and the dialog stays open.
        if (sCancelButtonVisibility == View.VISIBLE)
        {
            if(mCallback != null)
            {
                mCallback.onCancel();
            }
            
            sCancelButtonVisibility = View.GONE;
            
            dismiss();
        }
    }
    
    public void setCancelButtonVisibility(int visibility)
    {
        // Other values such as INVISIBLE are ignored. A valid value is stored even if the button
        // is absent, so a later view creation applies it.
        if (visibility == View.GONE || visibility == View.VISIBLE)
        {
            sCancelButtonVisibility = visibility;
            
            View cancelButton = findViewByXMLId("cancel-button");
            
            if(cancelButton != null)
            {
                cancelButton.setVisibility(visibility);
            }
        }
    }
}
