package com.taldevik.acecasino;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.telvator.cobra.Engine;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import casinoserver.CasinoServer;
import leanplumserver.LeanplumServer;
import socialserver.SocialServer;

/**
 * The start command (`mvn -q test -Dtest=StartApp`, README "Start"): boots the launcher under
 * Robolectric against the stand-in casino server, plays the engine's part, prints what happened and
 * writes a screenshot of the loading screen to target/start/loading-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Engine.reset();
        CasinoServer server = CasinoServer.start();
        SocialServer.start();
        LeanplumServer.start();
        System.out.println("[start] casino server stand-in on " + CasinoServer.START_HOST + " and " + CasinoServer.GAME_HOST);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("[start] Main created; loading screen shown; logging in");
        Field bar = Main.class.getDeclaredField("mProgressBar");
        bar.setAccessible(true);
        ProgressBar progressBar = (ProgressBar) bar.get(main);

        int[] shown = {-1};
        boolean started = Engine.await(() -> {
            int progress = progressBar.getParent() == null ? -1 : progressBar.getProgress();
            if (progress != shown[0]) {
                shown[0] = progress;
                if (progress >= 0) System.out.println("[start] progress " + progress + "%");
            }
            return !Engine.scripts.isEmpty();
        }, 30000);
        if (!started) {
            throw new AssertionError("the game's script never reached the engine");
        }
        System.out.println("[start] core bundles served: " + server.bundlesServed.get());
        System.out.println("[start] login response: " + main.mLoginResponse);
        Engine.await(() -> com.telvator.bfglib.bfgreporting.bfgRave.sharedInstance().isRaveInitialized(), 20000);
        System.out.println("[start] social SDK started; RAVE id " + com.telvator.bfglib.bfgreporting.bfgRave.sharedInstance().currentRaveId()
            + " (the login sends it once known within Main's 3 s wait: " + server.logins.get(0).opt("raveID") + ")");
        System.out.println("[start] combo id: " + main.mComboID + ", launch action: " + main.mLaunchAction);
        String script = Engine.scripts.get(0);
        System.out.println("[start] script handed to the engine: " + script);
        System.out.println(new String(Files.readAllBytes(new File(script).toPath()), "UTF-8"));

        // The engine asks for its load data, as main.js does.
        String id = Engine.action("Loader", "getLoadData", "[]");
        System.out.println("[start] Loader.getLoadData -> " + Engine.result(id));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View decor = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File out = new File("target/start/loading-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("[start] screenshot of the loading screen: " + out.getAbsolutePath());
    }
}
