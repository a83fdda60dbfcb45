package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import co.midalor.bigfishscenepack.susi.SusiServer;
import co.midalor.bigfishscenepack.susi.model.SignUpResponse;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.SocialTestSupport;
import co.midalor.sdk.ui.SceneContextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import accountservice.AccountService;
import socialserver.SocialServer;

/**
 * Starts the scene pack (and with it the social SDK) against the stand-ins, over an Activity, and
 * works the scenes shown: taps by XML id, text typed.
 */
public final class ScenePackTestSupport {

    public final SocialServer socialServer = SocialTestSupport.server();
    public final AccountService accountService = AccountService.start();
    public Activity activity;

    public ScenePackTestSupport() {
        accountService.reset();
    }

    public ScenePackTestSupport start() {
        Application app = RuntimeEnvironment.getApplication();
        SocialTestSupport.Result result = new SocialTestSupport.Result();
        BigFishScenePack.initializeScenePackWithConfig(app, null, result);
        assertNull(result.await());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MidaLor.onStart(activity);
        com.telvator.bfglib.bfgManager.resume(activity);
        return this;
    }

    /** An account of the account service (the social server knows it through that service). */
    public void account(String email, String password) throws Exception {
        JSONObject signUp = new JSONObject().put("email", email).put("locale", "en_US")
                .put("newsletter", "FREE TO PLAY NEWSLETTER").put("pass", password).put("optIn", "no");
        SusiServer.getInstance().post("/api/rave/signup", signUp, SignUpResponse.class);
    }

    /** Signs in with the account through the login scene, and closes the scenes. */
    public void signIn(String email, String password) throws Exception {
        account(email, password);
        new co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene(activity).show();
        type("login-email-field", email);
        type("login-password-field", password);
        tap("sign-in-button");
        await(() -> top() instanceof co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene);
        top().dismissAll();
        await(() -> top() == null);
    }

    /** Whether a text is on screen (a progress message, for one). */
    public boolean showsText(String text) {
        return showsText(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public RaveSceneContext top() {
        SceneContextView view = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        return view == null ? null : view.getSceneContext();
    }

    public View layout() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    public void tap(String xmlId) {
        View view = top().findViewByXMLId(xmlId);
        if (view == null) {
            throw new AssertionError("no " + xmlId + " in " + top().getClass().getSimpleName());
        }
        view.performClick();
        SocialTestSupport.await(() -> true);
    }

    public void type(String xmlId, String text) {
        ((TextView) top().findViewByXMLId(xmlId)).setText(text);
    }

    public boolean shown(String xmlId) {
        View view = top().findViewByXMLId(xmlId);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public void await(SocialTestSupport.Condition condition) {
        SocialTestSupport.await(condition);
    }
}
