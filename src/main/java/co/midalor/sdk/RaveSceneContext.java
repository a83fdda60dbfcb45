/*
 * Builds and runs one scene defined in XML. A static block registers custom attributes and widget
 * builders with MidaLor once per class load. loadSceneXML has LayoutFactory parse the named scene,
 * puts the built view in place of the parent's children, gives Android ids to views tagged with an
 * XML id, and loads the CSS files named on views. Lifecycle calls (onResume, onPause, onDestroy)
 * enable click-protected views, release queued activity results and report completion to the
 * listener at most once. When the scene is an overlay or has no Activity context, activity and
 * intent-sender requests go through a proxy activity, and results return through the static
 * listener list and fireProxiedActivityResult.
 */
package co.midalor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.ProtectedClickListener;
import co.midalor.sdk.ui.ProxyResultListener;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.sdk.ui.widget.facebook.FacebookLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.google.GoogleLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.gplus.GplusLoginWidgetBuilder;
import co.midalor.sdk.ui.widget.twitter.TwitterLoginWidgetBuilder;
import co.midalor.sdk.ui.xmlscene.attr.AnimationDurationAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSClassSelectorAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSFilesAttribute;
import co.midalor.sdk.ui.xmlscene.attr.CSSIdSelectorAttribute;
import co.midalor.sdk.ui.xmlscene.attr.ConnectedMessageAttribute;
import co.midalor.sdk.ui.xmlscene.attr.ContactsAddedMessage;
import co.midalor.sdk.ui.xmlscene.attr.HtmlBodyAttribute;
import co.midalor.sdk.ui.xmlscene.attr.PluginKeyNameAttribute;
import co.midalor.sdk.ui.xmlscene.attr.PresentationDurationAttribute;
import co.midalor.sdk.ui.xmlscene.attr.SceneTransitionAttribute;
import co.midalor.sdk.ui.xmlscene.attr.SubjectAttribute;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddFacebookFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddGplusFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.AddPhoneContactsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.ChangePasswordWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.ChangeUserNameWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.EmailRecommendWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.FacebookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GPlusConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GameCenterWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GameRecommendWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.GoogleConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.PhoneBookConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.TwitterConnectWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;
import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.ui.view.OnLayoutChangeListenerCompatible;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;
import co.midalor.xmlscene.view.impl.PRelativeLayoutBuilder;

import com.valrabex.cssengine.CSSEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Per-scene state lives in instance fields. idMap, nextId and proxyResultListeners are static, so
 * every instance in the process shares them.
 */
public class RaveSceneContext {

    private static final String TAG = "RaveSceneContext";
    /**
     * Set the first time callbackSceneComplete runs, so the listener hears about completion at
     * most once even if onDestroy is called again.
     */
    protected boolean completionCallbackDone;
    /**
     * Starts true, so a scene destroyed without any finish call reports itself as canceled.
     * finish(boolean) overwrites it.
     */
    protected boolean isCanceled = true;
    private Context context;
    /**
     * Keyed by listener id. tapListenerProvider reads this map on every lookup, so listeners added
     * after construction are still found. An unknown name yields null.
     */
    private HashMap<String, View.OnClickListener> listeners = new HashMap<String, View.OnClickListener>();
    private LayoutFactory factory;
    private IOnTapListenerProvider tapListenerProvider;
    /**
     * Enabled together by allowClicks on each onResume and disabled together by stopClicks.
     */
    private List<View> clickProtectedViews;
    private List<ProtectedClickListener> protectedClickListeners;
    /**
     * Non-null means the scene is shown as an overlay (see isViewOverlay). That changes how
     * finish, the activity-result methods and onActivityResult behave.
     */
    private SceneContextView scView = null;
    private boolean isFinished = false;
    /**
     * True only between onResume and onPause. Proxied results that arrive while it is false go
     * into callbackQueue instead of being handled at once.
     */
    private boolean readyForCallbacks;
    /**
     * Every access synchronizes on the list itself, because proxied results may be queued from a
     * different call path than the one that drains them.
     */
    private ArrayList<Runnable> callbackQueue;
    private ProgressDialog progressDialog;
    /**
     * Result of the last loadSceneXML call. It stays null until a scene is loaded, and
     * findBuildersById returns an empty list while it is null.
     */
    private BuildingResult sceneBuildResult;
    private RaveSceneListener sceneListener;

    static {
        // Runs once per class load, so the CSS engine can resolve assets before any instance
        // exists. The constructor sets the same context again.
        CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());

        // Each XML attribute name is mapped to the class that handles it. These registrations
        // happen before any instance of this class can build a scene.
        MidaLor.addCustomViewAttribute("id", CSSIdSelectorAttribute.class);
        MidaLor.addCustomViewAttribute("class",
                CSSClassSelectorAttribute.class);
        MidaLor.addCustomViewAttribute("cssFiles",
                CSSFilesAttribute.class);
        MidaLor.addCustomViewAttribute("transitionTo",
                SceneTransitionAttribute.class);
        MidaLor.addCustomViewAttribute("presentationDuration",
                PresentationDurationAttribute.class);
        MidaLor.addCustomViewAttribute("animationDuration",
                AnimationDurationAttribute.class);
        MidaLor.addCustomViewAttribute("subject", SubjectAttribute.class);
        MidaLor.addCustomViewAttribute("htmlBody", HtmlBodyAttribute.class);
        MidaLor.addCustomViewAttribute("connectedMessage",
                ConnectedMessageAttribute.class);
        MidaLor.addCustomViewAttribute("contactsAddedMessage",
                ContactsAddedMessage.class);
        MidaLor.addCustomViewAttribute("pluginKeyName",
                PluginKeyNameAttribute.class);

        // Each XML element name for a login, connect, friends or recommend widget is mapped to the
        // builder class that creates it.
        MidaLor.addCustomViewBuilder("sign-in-with-facebook-widget",
                FacebookLoginWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("sign-in-with-twitter-widget",
                TwitterLoginWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("sign-in-with-gplus-widget",
                GplusLoginWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("sign-in-with-google-widget",
                GoogleLoginWidgetBuilder.class);
        MidaLor.addCustomViewBuilder("edit-profile-picture-widget",
                EditProfilePictureWidget.class);
        MidaLor.addCustomViewBuilder("user-profile-picture-widget",
                UserProfilePictureWidget.class);
        MidaLor.addCustomViewBuilder("change-user-name-widget",
                ChangeUserNameWidget.class);
        MidaLor.addCustomViewBuilder("change-password-widget",
                ChangePasswordWidget.class);
        MidaLor.addCustomViewBuilder("facebook-connect-widget",
                FacebookConnectWidget.class);
        MidaLor.addCustomViewBuilder("rave-connect-friends-widget",
                RaveConnectFriendsWidget.class);
        MidaLor.addCustomViewBuilder("rave-connect-widget", RaveConnectWidget.class);
        MidaLor.addCustomViewBuilder("twitter-connect-widget",
                TwitterConnectWidget.class);
        MidaLor.addCustomViewBuilder("gplus-connect-widget",
                GPlusConnectWidget.class);
        MidaLor.addCustomViewBuilder("google-connect-widget",
                GoogleConnectWidget.class);
        MidaLor.addCustomViewBuilder("game-center-widget", GameCenterWidget.class);
        MidaLor.addCustomViewBuilder("add-fb-friends-widget",
                AddFacebookFriendsWidget.class);
        MidaLor.addCustomViewBuilder("add-gplus-friends-widget",
                AddGplusFriendsWidget.class);
        MidaLor.addCustomViewBuilder("add-phone-contacts-widget",
                AddPhoneContactsWidget.class);
        MidaLor.addCustomViewBuilder("phone-book-connect-widget",
                PhoneBookConnectWidget.class);
        MidaLor.addCustomViewBuilder("welcome-back-toast-widget",
                WelcomeBackToastWidget.class);
        MidaLor.addCustomViewBuilder("email-recommend-widget",
                EmailRecommendWidget.class);
        MidaLor.addCustomViewBuilder("game-recommend-widget",
                GameRecommendWidget.class);

    }

    /**
     * The same resource id that createDefaultRootView assigns to its root layout.
     */
    public static int getSceneFragmentContentViewId() {
        return R.id.scene_fragment_content;
    }

    /**
     * Only the context comes from the caller. readyForCallbacks starts false, so a proxied result
     * that arrives before the first onResume is queued rather than handled.
     */
    public RaveSceneContext(Context context) {
        this.context = context;
        CSSEngine.setAssetsContext(RaveAssetsContext.getInstance());
        cssEngine = new CSSEngine();
        tagIdViews = new HashMap<String, View>();
        factory = new LayoutFactory();
        // Gives the root view builder named access to the listeners map, so XML tap handlers
        // resolve to whatever addOnTapListener registered under that name.
        tapListenerProvider = new IOnTapListenerProvider() {

            private static final long serialVersionUID = 9157019087581113486L;

            public android.view.View.OnClickListener getListenerByName(String name) {
                return listeners.get(name);
            }
        };

        clickProtectedViews = new ArrayList<View>();
        protectedClickListeners = new ArrayList<ProtectedClickListener>();
        this.scView = null;
        this.isFinished = false;
        this.readyForCallbacks = false;
        callbackQueue = new ArrayList<Runnable>();
    }

    public Context getContext() {
        return context;
    }

    public CSSEngine getCSSEngine() {
        return cssEngine;
    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * Makes a full-size custom layout carrying the scene fragment content id, for callers that
     * need a root to pass to loadSceneXML.
     */
    public ViewGroup createDefaultRootView() {
        PCustomLayout viewGroup = new PCustomLayout(this.getContext());
        viewGroup.setLayoutParams(new PCustomLayout.LayoutParams(PCustomLayout.LayoutParams.MATCH_PARENT,
                PCustomLayout.LayoutParams.MATCH_PARENT));
        viewGroup.setId(getSceneFragmentContentViewId());

        return viewGroup;
    }

    /**
     * The scene is built first, and only a non-null result replaces the parent's children, so a
     * null build leaves the parent untouched. Ids are assigned and CSS files are loaded after the
     * view is attached. CSS is only loaded into cssEngine here; applyCSS must be called to style
     * the views.
     */
    public void loadSceneXML(String sceneName, ViewGroup parentView) {
        sceneBuildResult = loadSceneViewBuilder(sceneName, parentView);
        if (sceneBuildResult != null) {
            
            parentView.removeAllViews();
            
            sceneBuildResult.view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            applyNewLayoutListener(sceneBuildResult.view);
            parentView.addView(sceneBuildResult.view);

            hashTaggedIds(sceneBuildResult.view);
            applyCSSFromAttributes(sceneBuildResult.view);

        }

    }

    /**
     * Always returns true, whatever the view.
     */
    public boolean applyNewLayoutListener(View view) {
        view.addOnLayoutChangeListener(getLayoutListener());
        return true;
    }

    /**
     * Returns a new listener on each call. It queues a redraw of the view whenever its bounds
     * change.
     */
    public View.OnLayoutChangeListener getLayoutListener() {
        return new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.postInvalidate();
            }
        };
    }

    /**
     * Same behavior as getLayoutListener, for views that take the compatibility interface.
     */
    public OnLayoutChangeListenerCompatible getLayoutListenerCompat() {
        return new OnLayoutChangeListenerCompatible() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.postInvalidate();
            }
        };
    }

    /**
     * Switches the view and, recursively, every descendant to a software layer, logging once per
     * view at error level.
     */
    public void disableHwAccel(View view) {
        RaveLog.e(TAG, "Disabling HW acceleration for view " + view);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                disableHwAccel(group.getChildAt(i));
            }
        }
    }

    /**
     * Throws a RuntimeException when the factory returns no builder for the scene name. The build
     * uses a root builder from createRootViewBuilder, so tap listeners in the XML resolve through
     * tapListenerProvider.
     */
    public BuildingResult loadSceneViewBuilder(String sceneName, ViewGroup parentViewGroup) {
        RaveLog.d(TAG, "Loading Scene " + sceneName);
        XMLSceneViewBuilder viewBuilder = factory.createViewBuilder(getContext(), sceneName,
                RaveAssetsContext.getInstance());

        if (viewBuilder == null) {
            throw new RuntimeException("Error parsing or missing XML file - " + sceneName);
        }

        return viewBuilder.build(getContext(), createRootViewBuilder(), parentViewGroup);
    }

    /**
     * One CSS engine per scene instance. Files loaded into it build up across loadSceneXML and
     * applyCSS calls.
     */
    private CSSEngine cssEngine;
    /**
     * Maps each XML id tag to its view. When two views share a tag, the one visited last in the
     * depth-first walk wins.
     */
    private HashMap<String, View> tagIdViews;

    /**
     * Separates file names in the cssFiles attribute. For example, "a.css b.css" splits into
     * "a.css" and "b.css", and each is loaded in turn.
     */
    private static final String CSS_FILES_SEPARATOR = " ";
    private static final Pattern CSS_FILES_SEPARATOR_PATTERN = Pattern
            .compile(CSS_FILES_SEPARATOR);
    /**
     * Static and shared across scenes, so the same XML id gets the same Android id in every scene.
     * For example, the first tag "login" gets 1 and "logout" gets 2, and "login" in a later scene
     * reuses 1.
     */
    private static int nextId = 1;
    private static HashMap<String, Integer> idMap = new HashMap<String, Integer>();
    /**
     * Shared by every scene. Each access synchronizes on the list, and delivery works on a copy.
     */
    private static final List<ProxyResultListener> proxyResultListeners = new ArrayList<ProxyResultListener>();

    /**
     * Method, which search through the View hierarchy for explicit cssId tag
     * and give them android Id. It is necessary to create dynamic CSS selector.
     * 
     * @param view root of the hierarchy to scan
     */
    public void hashTaggedIds(View view) {
        // A null root is ignored. Otherwise the whole hierarchy is walked.
        if (view == null)
            return;
        hashTaggedIdsUnchecked(view);
    }

    /**
     * Tagged views get a stable Android id and keep state saving on, so saved state is keyed by
     * those ids. Untagged views have saving switched off. Children are visited depth first.
     */
    private void hashTaggedIdsUnchecked(View view) {
        Object tag = view.getTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY);
        if (tag instanceof String) {
            StringBuffer sb = new StringBuffer((String) tag);
            tagIdViews.put(sb.toString(), view);
            Integer androidId = idMap.get(sb.toString());
            // The first time a tag appears, a new id is taken from the static counter. Later views
            // with the same tag reuse that id.
            if (androidId == null) {
                androidId = getNextAndroidId();
                idMap.put(sb.toString(), androidId);
            }
            view.setId(androidId);
            view.setSaveEnabled(true);
        } else {
            view.setSaveEnabled(false);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hashTaggedIdsUnchecked(group.getChildAt(i));
            }
        }
    }

    private void applyCSSFromAttributes(View view) {
        if (view == null)
            return;
        applyCSSFromAttributesUnchecked(view);
    }

    /**
     * A view's cssFiles tag is split into file names and each file is loaded into cssEngine. The
     * walk then goes on into the children, so nested views can add more files.
     */
    private void applyCSSFromAttributesUnchecked(View view) {
        Object cssFiles = view.getTag(R.id.css_attribute);
        if (cssFiles instanceof String) {
            String sourceCSS = (String) cssFiles;

            String[] files = CSS_FILES_SEPARATOR_PATTERN.split(sourceCSS);
            
            for (String css : files) {
                // A NoSuchElementException from one file is logged and skipped so the other files
                // still load. Any other exception propagates to loadSceneXML.
                try {
                    cssEngine.loadFromAssetsContext(getContext(), css);
                } catch (NoSuchElementException e) {
                    RaveLog.e(TAG, e.getMessage(), e);
                }
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyCSSFromAttributesUnchecked(group.getChildAt(i));
            }
        }

    }

    /**
     * Returns the current counter value and then increments it, so the first id handed out is 1.
     */
    private static int getNextAndroidId() {
        return nextId++;
    }

    /**
     * Returns null for an unknown id, or when hashTaggedIds has not run over a hierarchy with that
     * tag.
     */
    public View findViewByXMLId(String viewId) {
        return tagIdViews.get(viewId);
    }

    /**
     * Applies the rules already loaded into cssEngine without loading another file.
     */
    public void applyCSS(View view) {
        applyCSS(null, view);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both skip loading. In either case every rule
     * loaded so far is applied to the view's hierarchy.
     */
    public void applyCSS(String cssFile, View view) {
        if (!TextUtils.isEmpty(cssFile)) {
            RaveLog.i(TAG, "Applying CSS " + cssFile);
            cssEngine.loadFromAssetsContext(getContext(), cssFile);
        }
        cssEngine.applyToHierarchy(view);
    }

    /**
     * Registering again under an id replaces the earlier listener.
     */
    public void addOnTapListener(String listenerId, View.OnClickListener listener) {
        listeners.put(listenerId, listener);
    }

    /**
     * The root builder carries tapListenerProvider, which is how named tap listeners reach views
     * built from the scene XML.
     */
    private IXMLSceneConcreteViewBuilder<PCustomLayout> createRootViewBuilder() {
        PRelativeLayoutBuilder viewBuilder = new PRelativeLayoutBuilder();
        viewBuilder.setHeight(new PSizeDimension(PDimension.DimensionType.HEIGHT,
                -1.0F));
        viewBuilder.setWidth(new PSizeDimension(PDimension.DimensionType.WIDTH,
                -1.0F));
        viewBuilder.setOnTapListenerProvider(tapListenerProvider);
        return viewBuilder;
    }

    /**
     * Returns an empty list before any scene has loaded. Otherwise the lookup is delegated to the
     * build result.
     */
    public Collection<IXMLSceneConcreteViewBuilder> findBuildersById(String id) {
        if (sceneBuildResult == null) {
            return new ArrayList<IXMLSceneConcreteViewBuilder>(0);
        } else {
            return sceneBuildResult.findBuildersById(id);
        }
    }

    /**
     * Title and message go through the assets context for localization. The dialog is kept so
     * dismissProgressDialog can close it.
     */
    public void showProgressDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());

        RaveAssetsContext assetsContext = RaveAssetsContext.getInstance();
        progressDialog.setTitle(assetsContext.getString(getContext(),"Please Wait"));
        progressDialog.setMessage(assetsContext.getString(getContext(),"Connecting to Server..."));
        progressDialog.setIndeterminate(true);
        this.progressDialog = progressDialog;
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is held. The reference is cleared in every case, so repeated
     * calls have no effect.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = null;
    }

    /**
     * Clears focus only on scView's direct focused child, and does nothing when the scene is not
     * an overlay.
     */
    public void clearFocus() {
        if (scView != null) {
            View focusedChild = scView.getFocusedChild();

            if (focusedChild != null) {
                focusedChild.clearFocus();
            }
        }
    }

    /**
     * The window token comes from scView, so the keyboard is hidden only for overlay scenes.
     */
    public void closeSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null && scView != null) {
            imm.hideSoftInputFromWindow(scView.getWindowToken(), 0);
        }
    }
    
    /**
     * Replacing the context changes how finish and the activity-result methods route, since they
     * test whether it is an Activity.
     */
    public void setContext(Context context) {
        this.context = context;
    }
    
    public CharSequence getLocalizedString(CharSequence text) {
        return RaveAssetsContext.getInstance().getString(getContext(), text);
    }

    public void onStart() {
        RaveLog.d(TAG, "onStart " + getClass().getCanonicalName());
    }

    /**
     * From here until the next onResume, proxied activity results are queued.
     */
    public void onPause() {
        RaveLog.d(TAG, "onPause");
        readyForCallbacks = false;
    }

    public void onStop() {
        RaveLog.d(TAG, "onStop " + getClass().getCanonicalName());
        closeSoftKeyboard();
    }

    /**
     * Clicks are enabled and protected listeners are told first. The ready flag is set before
     * queued results are scheduled, so results arriving after this call are handled directly.
     */
    public void onResume() {
        RaveLog.d(TAG, "onResume");
        allowClicks();
        for (ProtectedClickListener listener : protectedClickListeners) {
            listener.onResume();
        }
        readyForCallbacks = true;
        checkCallbacksSynchronous();
    }

    /**
     * Reports completion with the current isCanceled, which stays true unless finish(false) or
     * finish() ran earlier.
     */
    public void onDestroy() {
        RaveLog.d(TAG, "onDestroy");
        callbackSceneComplete(this.isCanceled);
    }

    protected void allowClicks() {
        for (View v : clickProtectedViews) {
            v.setEnabled(true);
        }
    }

    protected void stopClicks() {
        for (View v : clickProtectedViews) {
            v.setEnabled(false);
        }
    }

    public void addClickProtectedView(View view) {
        this.clickProtectedViews.add(view);
    }

    public void addProtectedClickListener(ProtectedClickListener listener) {
        this.protectedClickListeners.add(listener);
    }

    /**
     * Removes every protected listener, so later onResume calls notify none of them.
     */
    public void clearProtectedClickListeners() {
        this.protectedClickListeners.clear();
    }

    /**
     * Set the SceneContextView maintaining this scene.
     * 
     * @param scView The SceneContextView physically manifesting this scene.
     */
    public void setSceneContextView(SceneContextView scView) {
        this.scView = scView;
    }

    public SceneContextView getView() {
        return scView;
    }

    /**
     * A back press finishes the scene as canceled.
     */
    public void onBackPressed() {
        this.finish(true);
    }

    /**
     * Finishes the scene as not canceled.
     */
    public void finish() {
        this.finish(false);
    }

    /**
     * State is recorded before delegating, so code run during the finish sees it. Overlays are
     * finished by their view. A plain Activity context is backed out of. Otherwise only a warning
     * is logged.
     */
    public void finish(boolean isCanceled) {

        RaveLog.d(TAG, "finish()");
        this.isCanceled = isCanceled;
        this.isFinished = true;
        if (this.scView != null) {
            this.scView.finish();
        } else if (this.context instanceof Activity) {
            ((Activity) this.context).onBackPressed();
        } else {
            RaveLog.w(TAG, "finish() called but no action taken");
        }
    }

    /**
     * Dismiss all scenes that are currently active, on all scene context views.
     */
    public void dismissAll() {
        // Delegates to the global scene view manager, so it affects every scene context view, not
        // just this one.
        MidaLor.getManager().getSceneViewManager().dismissAll();
    }

    public boolean isViewOverlay() {
        return this.scView != null;
    }

    /**
     * A non-overlay scene with an Activity context launches directly. Otherwise a proxy listener
     * is registered first and the proxy activity is started. The listener forwards every result to
     * this scene and removes itself only when the request code matches. For example, with request
     * 5, a result for 7 is forwarded and the listener stays; then 5 is forwarded and it is
     * removed.
     */
    public void startActivityForResult(Intent data, final int requestCode) {
        RaveLog.d(TAG, "SceneContext startActivityForResult");
        if (!isViewOverlay() && this.context instanceof Activity) {
            ((Activity) this.context).startActivityForResult(data, requestCode);
        } else {
            addProxyResultListener(new ProxyResultListener() {

                @Override
                public void onActivityResult(final int resultRequestCode, final int resultCode,
                        final Intent data) {
                    RaveLog.d(TAG, "Got activity result");
                    // A result that arrives while the scene is paused is queued and replayed after
                    // the next onResume.
                    if (readyForCallbacks) {
                        RaveLog.d(TAG, "Calling back immediately");
                        RaveSceneContext.this.onActivityResult(resultRequestCode, resultCode, data);
                    } else {
                        RaveLog.d(TAG, "Queuing");
                        queueCallback(new Runnable() {

                            @Override
                            public void run() {
                                RaveSceneContext.this.onActivityResult(resultRequestCode,
                                        resultCode, data);
                            }
                        });
                    }
                    if (requestCode == resultRequestCode) {
                        removeProxyResultListener(this);
                    }
                }
            });
            startProxyActivityForResult(data, requestCode);
        }
    }

    /**
     * Mirrors startActivityForResult for an IntentSender, with the test inverted. The proxy is
     * launched from MidaLor's current activity rather than this scene's context.
     */
    public void startIntentSenderForResult(IntentSender intent, final int requestCode, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        RaveLog.d(TAG, "SceneContext startIntentSenderForResult");
        // Only overlays and non-activity contexts are routed through the proxy activity
        if (isViewOverlay() || !(this.context instanceof Activity)) {
            addProxyResultListener(new ProxyResultListener() {

                @Override
                public void onActivityResult(final int resultRequestCode, final int resultCode, final Intent data) {
                    RaveLog.d(TAG, "Got activity result");
                    if (readyForCallbacks) {
                        RaveLog.d(TAG, "Calling back immediately");
                        RaveSceneContext.this.onActivityResult(resultRequestCode, resultCode, data);
                    } else {
                        RaveLog.d(TAG, "Queuing");
                        queueCallback(new Runnable() {

                            @Override
                            public void run() {
                                RaveSceneContext.this.onActivityResult(resultRequestCode, resultCode, data);
                            }
                        });
                    }
                    if (requestCode == resultRequestCode) {
                        removeProxyResultListener(this);
                    }
                }
            });
            startProxyIntentSenderForResult(MidaLor.getManager().getCurrentActivity(), intent, requestCode,
                    fillInIntent, flagsMask, flagsValues, extraFlags);
        } else {
            ((Activity) this.context).startIntentSenderForResult(intent, requestCode, fillInIntent,
                    flagsMask, flagsValues, extraFlags);
        }
    }

    /**
     * Uses this scene's current context as the launch context.
     */
    public void startProxyActivityForResult(Intent data, int requestCode) {
        startProxyActivityForResult(getContext(), data, requestCode);
    }

    /**
     * Launches RaveUniversalActivity with extras that mark it as a proxy and carry the wrapped
     * intent and request code. It uses startActivity, so results reach this class only through
     * fireProxiedActivityResult.
     */
    public static void startProxyActivityForResult(Context context, Intent data, int requestCode) {
        final Intent activityIntent = new Intent(context, RaveUniversalActivity.class);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.ProxiedIntent", data);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", requestCode);
        context.startActivity(activityIntent);
    }

    /**
     * Like the intent form, but packs the sender, fill-in intent and flags as extras so the proxy
     * can start the sender.
     */
    public static void startProxyIntentSenderForResult(Context context, IntentSender sender, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        final Intent activityIntent = new Intent(context, RaveUniversalActivity.class);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.IntentSender", sender);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FillInIntent", fillInIntent);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FlagsMask", flagsMask);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.FlagsValues", flagsValues);
        activityIntent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", requestCode);
        context.startActivity(activityIntent);
    }

    public static void addProxyResultListener(ProxyResultListener listener) {
        synchronized (proxyResultListeners) {
            proxyResultListeners.add(listener);
        }
    }

    public static void removeProxyResultListener(ProxyResultListener listener) {
        synchronized (proxyResultListeners) {
            proxyResultListeners.remove(listener);
        }
    }

    /**
     * The list is copied under the lock and iterated outside it, so listeners can remove
     * themselves during delivery without a ConcurrentModificationException. Every listener
     * receives every result, whatever its request code.
     */
    public static void fireProxiedActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<ProxyResultListener> listenerCopy;
        synchronized (proxyResultListeners) {
            listenerCopy = new ArrayList<ProxyResultListener>(proxyResultListeners);
        }
        for (ProxyResultListener listener : listenerCopy) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The default implementation delivers the result to the connect plugins, when shown as an
     * overlay, until one of them consumes it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scenes that are not overlays do nothing here. For overlays, plugins are tried in
        // iteration order, and each item is cast to RaveConnectPlugin.
        if (isViewOverlay()) {
            // Notify any connects
            Iterable<?> connects = MidaLor.authenticationManager.getConnectPlugins();
            for (Object item : connects) {
                RaveConnectPlugin connect = (RaveConnectPlugin) item;
                // Stop once a connect has consumed the result
                if (connect.onActivityResult(requestCode, resultCode, data)) {
                    RaveLog.d(TAG, connect.getDisplayName() + " consumed result");
                    break;
                }
            }
        }
    }
    
    /**
     * Only when something is queued does this post runCallbacks to a Handler on the calling
     * thread's looper. So the queue drains after onResume returns, not inside it.
     */
    private void checkCallbacksSynchronous() {
        synchronized (callbackQueue) {
            if (callbackQueue.size() > 0) {
                Handler updateHandler = new Handler();
                updateHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        runCallbacks();
                    }
                });
            }
        }
    }
    
    private void queueCallback(Runnable runnable) {
        synchronized (callbackQueue) {
            callbackQueue.add(runnable);
        }
    }
    
    /**
     * Runs every queued callback in insertion order while holding the lock, then clears the queue,
     * so each queued result is delivered once.
     */
    private void runCallbacks() {
        synchronized (callbackQueue) {
            for (Runnable callback : callbackQueue) {
                RaveLog.d(TAG, "Running activity result callback");
                callback.run();
            }
            callbackQueue.clear();
        }
    }
    
    /**
     * Sets the listener notified once when this scene completes.
     */
    public void setListener(RaveSceneListener sceneListener) {
        this.sceneListener = sceneListener;
    }
    
    /**
     * A throwable from the listener is logged and swallowed, so onDestroy finishes normally. The
     * flag is set before the call, so a failing listener is not retried.
     */
    protected void callbackSceneComplete(boolean wasCanceled) {
        if (!completionCallbackDone) {
            completionCallbackDone = true;
            if (sceneListener != null) {
                try {
                    sceneListener.onSceneComplete(wasCanceled, null);
                } catch (Throwable t) {
                    RaveLog.e(TAG, "An error occured inside the onSceneComplete() callback of "
                            + sceneListener.getClass().getName() + " listening to "
                            + this.getClass().getName(), t);
                }
            }
        }
    }

    /**
     * Wraps the button's current background so it is tinted when pressed or disabled, using the
     * two fixed color values passed here.
     */
    protected void generateDefaultImageStates(Button button) {

        Drawable backgroundDrawable = button.getBackground();

        button.setBackgroundDrawable(new PressedEffectStateListDrawable(backgroundDrawable,
                0x77aaaaff, 0x33333333));
    }

    /**
     * Has no body. The same holds for onViewAdded and show below.
     */
    public static void initialize(Context context) {
    }

    public void onViewAdded() {
    }

    public void show() {
    }

    /**
     * Shows the same drawable in every state and changes only the color filter, chosen in
     * onStateChange.
     */
    class PressedEffectStateListDrawable extends StateListDrawable {
        private int selectionColor;
        private int disabledColor;

        /**
         * StateListDrawable picks the first state set that matches. The empty set is added last
         * because it matches any state, so it serves as the default.
         */
        public PressedEffectStateListDrawable(Drawable mDrawable, int selectionColor, int disabledColor) {
            super();
            this.selectionColor = selectionColor;
            this.disabledColor = disabledColor;

            // Pressed
            addState(new int[] { android.R.attr.state_pressed }, mDrawable);
            // Disabled
            addState(new int[] { -android.R.attr.state_enabled }, mDrawable);
            // Default
            addState(new int[] {}, mDrawable);

        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean isStatePressedInArray = false;
            boolean enabled = false;
            for (int state : states) {
                if (state == android.R.attr.state_pressed) {
                    isStatePressedInArray = true;
                }
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                }
            }
            if (!enabled) {
                super.setColorFilter(disabledColor, PorterDuff.Mode.DARKEN);
            } else {
                if (isStatePressedInArray) {
                    super.setColorFilter(selectionColor, PorterDuff.Mode.LIGHTEN);
                } else {
                    super.clearColorFilter();
                }
            }
            // The superclass still picks its drawable for the new state. Its return value reports
            // whether the drawable changed.
            return super.onStateChange(states);
        }

        /**
         * Always reports itself as stateful so state changes reach onStateChange.
         */
        @Override
        public boolean isStateful() {
            return true;
        }
    }

}
