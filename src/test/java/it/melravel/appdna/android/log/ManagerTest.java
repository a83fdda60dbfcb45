package it.melravel.appdna.android.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ManagerTest {
	@Test
	public void mainLoggerSendsErrorsAndWarningsToTheSystemLogOnly() {
		Logger.Scoped logger = Manager.getMainLogger().scopedTo("ManagerTest");
		logger.e("failed");
		logger.w("careful");
		logger.i("info");
		logger.d("debug");
		logger.v("verbose");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ManagerTest");
		assertEquals(2, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		assertEquals("failed", logs.get(0).msg);
		assertEquals(Log.WARN, logs.get(1).type);
		assertEquals("careful", logs.get(1).msg);
	}
}
