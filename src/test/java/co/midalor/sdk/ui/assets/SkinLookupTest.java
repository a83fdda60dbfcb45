package co.midalor.sdk.ui.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.internal.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Where RaveAssetsContext finds a skin file: skin before assets, then language, device and orientation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SkinLookupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RaveAssetsContext assets = RaveAssetsContext.getInstance();
    private File skin;

    @After
    public void tearDown() {
        if (skin != null) {
            delete(skin);
        }
        assets.resetCachedResources();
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

    private void write(String path, String text) throws IOException {
        File file = new File(skin, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        assets.resetCachedResources();
    }

    private String read(String name) throws IOException {
        try (InputStream in = assets.getFile(context, name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Test
    public void skinBeatsAssetsThenLanguageDeviceFolderAndOrientationDecide() throws Exception {
        assets.getFile(context, "LoginScene.css");
        skin = new File(Constants.getSkinDefaultDirectoryPath(context));

        // a downloaded skin's file wins over the bundled asset; assets serve what the skin lacks
        write("resources/default/Phone/LoginScene.css", "#sign-in-button { color: #123456; }");
        assertEquals("#sign-in-button { color: #123456; }", read("LoginScene.css"));
        assertTrue(read("SignOutScene.css").contains("#sign-out-button"));

        write("resources/default/Probe.css", "default");
        assertEquals("default", read("Probe.css"));
        write("resources/default/Phone/Probe.css", "default phone");
        assertEquals("default phone", read("Probe.css"));
        write("resources/en/Probe.css", "en");
        assertEquals("en", read("Probe.css"));
        write("resources/en_us/Probe.css", "en_us");
        assertEquals("en_us", read("Probe.css"));
        write("resources/en_us/Probe_landscape.css", "en_us landscape");
        assertEquals("en_us", read("Probe.css"));

        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("en_us landscape", read("Probe.css"));
        RuntimeEnvironment.setQualifiers("fr-rFR-port");
        assertEquals("default phone", read("Probe.css"));

        // strings: the skin's language file overrides the bundled strings; a missing key shows as itself
        write("resources/fr/strings.json", "{\"BFNeedHelp\": \"Besoin d'aide ?\"}");
        assertEquals("Besoin d'aide ?", assets.getString(context, "BFNeedHelp").toString());
        assertEquals("Please Wait", assets.getString(context, "Please Wait").toString());
        assertEquals("No Such Key", assets.getString(context, "No Such Key").toString());
    }
}
