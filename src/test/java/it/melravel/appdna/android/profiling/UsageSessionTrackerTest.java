package it.melravel.appdna.android.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import it.melravel.appdna.android.profiling.view.SourcePackageJsonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UsageSessionTrackerTest {
	@Test
	public void tracksSessionsByHeartbeat() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the previous run: started at 1 s, last heartbeat at 31 s, stats kept since 2020
		app.getSharedPreferences("it.melravel.appdna.profiling.usagesessionstats.main", Context.MODE_PRIVATE).edit()
				.putString("statsStartDate", "2020-01-01T00:00:00Z")
				.putLong("heartbeatTimestampSessionStart", 1000)
				.putLong("heartbeatTimestampLatest", 31000)
				.commit();

		UsageSessionTracker tracker = new UsageSessionTracker(app);
		UsageSessionStats stats = tracker.getStats();
		assertEquals(1, stats.getSessionCount());
		assertEquals(40000.0, stats.getAverageDurationMillis(), 0.0);
		assertNotNull(stats.getStartDate());

		// a heartbeat on time continues the session
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(1, stats.getSessionCount());

		// a heartbeat a minute late ends it (10 s to the last heartbeat + one period) and starts another
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		ShadowLooper.shadowMainLooper().idle();
		assertEquals(2, stats.getSessionCount());
		assertEquals(30000.0, stats.getAverageDurationMillis(), 0.0);
		// the package view reports when the stats began
		assertEquals("2020-01-01T00:00:00Z", new SourcePackageJsonView(app, stats).render().getString("launch_stats_since"));

		stats.reset();
		assertEquals(0, stats.getSessionCount());
		assertEquals(0.0, stats.getAverageDurationMillis(), 0.0);
	}
}
