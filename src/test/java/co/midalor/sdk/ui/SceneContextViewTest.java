package co.midalor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.SocialTestSupport;
import co.midalor.sdk.internal.Constants;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Scenes shown over an Activity: tapped, opened from a transitionTo, cancelled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SceneContextViewTest {

    /** Stands in for the scene pack's registration of its progress widget. */
    public static class ProgressWidgetBuilder extends AbsPWidgetBuilder {
    }

    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        SocialTestSupport.server();
        assertNull(SocialTestSupport.initialize());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MidaLor.onStart(activity);
    }

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
        delete(new File(Constants.getSkinDefaultDirectoryPath(activity)));
        RaveAssetsContext.getInstance().resetCachedResources();
    }

    /** The skin folder is the process's; what a test wrote there must not reach the next test. */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** A scene in the modal window, as the account screens load theirs. */
    private RaveSceneContext modalScene(final String name) {
        return new RaveSceneContext(activity) {
            @Override
            public ViewGroup createDefaultRootView() {
                ViewGroup root = super.createDefaultRootView();
                loadSceneXML("ModalWindowWidget.xml", root);
                ViewGroup content = (ViewGroup) findViewByXMLId("content-view");
                loadSceneXML(name + ".xml", content);
                applyCSS("ModalWindowWidget.css", root);
                applyCSS(name + ".css", root);
                return root;
            }
        };
    }

    private SceneContextView show(RaveSceneContext scene) {
        SceneContextView view = new SceneContextView(activity);
        view.setSceneContext(scene);
        scene.setSceneContextView(view);
        view.show();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        return view;
    }

    private View.OnClickListener record(final String event) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.add(event);
            }
        };
    }

    @Test
    public void tapNamesCallTheirListenersAndTransitionToOpensTheNextScene() throws Exception {
        File probe = new File(Constants.getSkinDefaultDirectoryPath(activity), "resources/default/Phone/TransitionProbe.xml");
        probe.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(probe)) {
            out.write("<scene><button id='next' text='Next' transitionTo='SignOutScene'/></scene>".getBytes("UTF-8"));
        }
        try (FileOutputStream out = new FileOutputStream(new File(probe.getParentFile(), "TransitionProbe.css"))) {
            out.write("#next { top: 40; height: 36; }".getBytes("UTF-8"));
        }
        RaveSceneContext scene = modalScene("AuthHomeScene");
        scene.addOnTapListener("handleSignIn", record("handleSignIn"));
        scene.addOnTapListener("signInWithGoogle", record("signInWithGoogle"));
        show(scene);

        scene.findViewByXMLId("existing-account-button-google-enabled").performClick();
        scene.findViewByXMLId("google-white-button").performClick();
        assertEquals("[handleSignIn, signInWithGoogle]", events.toString());

        RaveSceneContext probeScene = modalScene("TransitionProbe");
        SceneContextView probeView = show(probeScene);
        probeScene.findViewByXMLId("next").performClick();

        SceneContextView top = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        assertTrue(top != probeView);
        assertNotNull(top.getSceneContext().findViewByXMLId("dont-sign-out-button"));
        assertTrue(top.isInWindow());
        top.getSceneContext().onBackPressed();
        assertFalse(top.isInWindow());
        assertSame(probeView, MidaLor.getManager().getSceneViewManager().getTopNonDialogView());
    }

    @Test
    public void progressWidgetShowsItsStatusAndCancels() {
        LayoutFactory.addCustomViewBuilder("progress-widget", ProgressWidgetBuilder.class);
        final RaveSceneContext scene = modalScene("ProgressWidget");
        scene.addOnTapListener("cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scene.finish(true);
            }
        });
        scene.setListener(new RaveSceneListener() {
            @Override
            public void onSceneComplete(boolean wasCanceled, RaveException exception) {
                events.add("complete canceled=" + wasCanceled);
            }
        });
        SceneContextView view = show(scene);

        assertEquals("Please Wait", ((TextView) scene.findViewByXMLId("status-label")).getText().toString());
        assertNotNull(scene.findViewByXMLId("progress-spinner"));
        View cancel = scene.findViewByXMLId("cancel-button");
        cancel.setVisibility(View.VISIBLE);
        cancel.performClick();

        assertFalse(view.isInWindow());
        assertEquals("[complete canceled=true]", events.toString());
    }
}
