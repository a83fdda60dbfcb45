package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.ScenePackTestSupport;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SocialTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Account info: the account's email; display name of 4-16 characters after trimming, saved; the picture uploaded shown again; sign out from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaveAccountInfoSceneTest {

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    @Test
    public void displayNameSavedThenSignOut() throws Exception {
        final ScenePackTestSupport pack = new ScenePackTestSupport().start();
        pack.signIn("ann@example.com", "secret1");
        new RaveAccountInfoScene(pack.activity).show();
        pack.await(() -> pack.top() instanceof RaveAccountInfoScene && !pack.showsText("Getting user info"));
        assertEquals("ann@example.com", ((android.widget.TextView) pack.top().findViewByXMLId("email-address-label")).getText().toString());
        pack.type("login-email-field", "  Al  ");
        pack.tap("save-button");
        assertTrue(pack.shown("primary-email-error"));

        // a picture picked from the gallery
        java.io.File picked = java.io.File.createTempFile("picked", ".png");
        android.graphics.Bitmap square = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        square.eraseColor(0xff33aa55);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            square.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        pack.tap("primary-profile-picture-view");
        pack.top().onActivityResult(33645, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        // the picked picture is read in the background; the scene takes it in (and previews it) after
        final android.widget.ImageView preview = (android.widget.ImageView) pack.top().findViewByXMLId("primary-profile-picture-view");
        pack.await(() -> preview.getDrawable() != null);
        final String before = pack.socialServer.users.get(MidaLor.getCurrentUser().getRaveId()).optString("profile_image_url");

        pack.type("login-email-field", "  Lucky Ann ");
        pack.tap("save-button");
        pack.await(() -> "Lucky Ann".equals(MidaLor.getCurrentUser().getDisplayName()));
        assertEquals("Lucky Ann", pack.socialServer.users.get(MidaLor.getCurrentUser().getRaveId()).getString("display_name"));
        pack.await(() -> !before.equals(pack.socialServer.users.get(MidaLor.getCurrentUser().getRaveId()).optString("profile_image_url")));
        pack.await(() -> pack.socialServer.users.get(MidaLor.getCurrentUser().getRaveId()).optString("profile_image_url").equals(MidaLor.getCurrentUser().getPictureURL()));
        // the scene closes once the picture is uploaded and the user refreshed
        pack.await(() -> pack.top() == null);

        new RaveAccountInfoScene(pack.activity).show();
        pack.await(() -> pack.top() instanceof RaveAccountInfoScene);
        // the picture uploaded, loaded back from the URL the upload handed back
        final android.widget.ImageView shown = (android.widget.ImageView) pack.top().findViewByXMLId("primary-profile-picture-view");
        pack.await(() -> shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        android.graphics.Bitmap loaded = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
        int pixel = loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(android.graphics.Color.red(pixel) - 0x33) <= 2
                && Math.abs(android.graphics.Color.green(pixel) - 0xaa) <= 2 && Math.abs(android.graphics.Color.blue(pixel) - 0x55) <= 2);
        pack.tap("sign-out-button");
        assertTrue(pack.top() instanceof RaveSignOutScene);
        pack.tap("sign-out-button");
        pack.await(() -> !MidaLor.isAuthenticated());
    }
}
