package co.midalor.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.internal.Constants;

import com.valrabex.cssengine.CSSEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** A scene built from its XML, styled by its CSS and localized. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneBuildingTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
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

    @Test
    public void loginSceneIsBuiltFromItsXmlStyledByItsCssAndLocalized() throws Exception {
        final RaveSceneContext scene = new RaveSceneContext(activity);
        ViewGroup view = scene.createDefaultRootView();
        scene.loadSceneXML("ModalWindowWidget.xml", view);
        scene.loadSceneXML("LoginScene.xml", (ViewGroup) scene.findViewByXMLId("content-view"));
        scene.applyCSS("ModalWindowWidget.css", view);
        scene.applyCSS("LoginScene.css", view);
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 470);

        Button signIn = (Button) scene.findViewByXMLId("sign-in-button");
        EditText email = (EditText) scene.findViewByXMLId("login-email-field");
        TextView help = (TextView) scene.findViewByXMLId("help-text");
        assertEquals("Sign In", signIn.getText().toString());
        assertEquals("Email", email.getHint().toString());
        assertEquals("Sign in with the email and password of your account.", help.getText().toString());
        // .button: 80% of the form's width, 36 units high, white Montserrat-Medium text on the green image
        float scale = CSSEngine.getScale(activity);
        View form = scene.findViewByXMLId("login-form");
        assertEquals(Math.round(form.getWidth() * 0.8f), signIn.getWidth());
        assertEquals(Math.round(36 * scale), signIn.getHeight());
        assertEquals(Math.round(106 * scale), signIn.getTop());
        assertEquals(0xffffffff, signIn.getCurrentTextColor());
        assertTrue(signIn.getTypeface() != null && !Typeface.DEFAULT.equals(signIn.getTypeface()));
        assertTrue(signIn.getBackground().getCurrent() instanceof BitmapDrawable);
        assertEquals(View.GONE, scene.findViewByXMLId("primary-email-error").getVisibility());
    }


    @Test
    public void aMissingSceneFailsAndAMissingStyleSheetIsSkipped() throws Exception {
        RaveSceneContext scene = new RaveSceneContext(activity);
        ViewGroup root = scene.createDefaultRootView();
        try {
            scene.loadSceneXML("NoSuchScene.xml", root);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Error parsing or missing XML file - NoSuchScene.xml", e.getMessage());
        }

        File probe = new File(Constants.getSkinDefaultDirectoryPath(activity), "resources/default/Phone/CssFilesProbe.xml");
        probe.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(probe)) {
            out.write(("<scene cssFiles='Missing.css SignOutScene.css'>"
                    + "<button id='sign-out-button' text='Sign Out'/></scene>").getBytes("UTF-8"));
        }
        scene.loadSceneXML("CssFilesProbe.xml", root);
        scene.applyCSS(root);
        View button = scene.findViewByXMLId("sign-out-button");
        button.getParent().requestLayout();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        assertEquals(Math.round(84 * CSSEngine.getScale(activity)), button.getTop());
    }
}
