package co.midalor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import co.midalor.sdk.internal.RaveSystemManager;
import socialserver.SocialServer;

/**
 * Starts the social SDK from the app's config.json against the social server stand-in, and waits for
 * its callbacks (Volley and the action layer deliver on the main looper).
 */
public final class SocialTestSupport {

	private SocialTestSupport() {
	}

	/** The outcome of a completion listener. */
	public static final class Result implements RaveCompletionListener {
		private final AtomicReference<RaveException> exception = new AtomicReference<RaveException>();
		private volatile boolean done;

		@Override
		public void onComplete(RaveException e) {
			exception.set(e);
			done = true;
		}

		public RaveException await() {
			SocialTestSupport.await(this::isDone);
			return exception.get();
		}

		public boolean isDone() {
			return done;
		}
	}

	public interface Condition {
		boolean met();
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void await(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The server stand-in, emptied, and the SDK shut down (an earlier test of this sandbox may have started it). */
	public static SocialServer server() {
		shutDown();
		SocialServer server = SocialServer.start();
		server.reset();
		return server;
	}

	/** Initialises the SDK with assets/config.json and waits for its first session. */
	public static RaveException initialize() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		Result result = new Result();
		try (InputStream config = app.getAssets().open("config.json")) {
			MidaLor.initializeRaveWithConfig(app, config, result);
		}
		return result.await();
	}

	/** Shuts the SDK down so the next test starts it afresh. */
	public static void shutDown() {
		if (RaveSystemManager.isInitializedInternal() || MidaLor.getManager().getMediator() != null) {
			MidaLor.getManager().destroy();
		}
		RaveSettings.reset();
		MidaLor.authenticationManager = null;
		MidaLor.usersManager = null;
	}
}
