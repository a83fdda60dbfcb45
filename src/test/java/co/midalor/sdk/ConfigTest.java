package co.midalor.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.RaveApplicationConfiguration;
import co.midalor.sdk.internal.service.ConfigAlarmServiceController;
import co.midalor.sdk.service.RaveSkinUnzippingService;
import socialserver.SocialServer;

/** The app config and its skin bundle: metadata fetched, bundle downloaded, unzipped by the unzipping service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigTest {

	private SocialServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		server.setSkin(Collections.singletonMap("resources/default/Phone/LoginScene.xml", "<scene/>"));
		app = RuntimeEnvironment.getApplication();
		assertNull(SocialTestSupport.initialize());
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	@Test
	public void theConfigBundleIsDownloadedAndUnzippedIntoTheSkinDirectory() throws Exception {
		SocialTestSupport.Result fetched = new SocialTestSupport.Result();
		MidaLor.getManager().getConfigManager().fetchConfigBundleMetadata(fetched);
		assertNull(fetched.await());

		RaveApplicationConfiguration config = MidaLor.getManager().getConfigManager().getApplicationConfig();
		assertEquals(server.configBundle.getString("md5"), config.getConfigBundle().getMd5());
		Intent[] unzip = new Intent[1];
		SocialTestSupport.await(() -> (unzip[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals("co.midalor.sdk.service.RaveSkinUnzippingService", unzip[0].getComponent().getClassName());
		File bundle = new File(unzip[0].getStringExtra("gg_skin_file_path_bundle_key"));
		byte[] expected = new java.net.URL(server.configBundle.getString("url")).openStream().readAllBytes();
		assertArrayEquals(expected, Files.readAllBytes(bundle.toPath()));

		Robolectric.buildService(RaveSkinUnzippingService.class, unzip[0]).create().startCommand(0, 1);
		File scene = new File(Constants.getSkinDefaultDirectoryPath(app), "resources/default/Phone/LoginScene.xml");
		SocialTestSupport.await(scene::exists);
		assertEquals("<scene/>", new String(Files.readAllBytes(scene.toPath()), "UTF-8"));
		// restarted by the system (sticky) without its intent: it stops itself
		Robolectric.buildService(RaveSkinUnzippingService.class).create().get().onStartCommand(null, 0, 2);
	}

	@Test
	public void theConfigAlarmFetchesTheConfigWhenStarted() throws Exception {
		final List<String> events = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(ConfigAlarmServiceController.CONFIG_ALARM_SERVICE_SYNC_START);
		filter.addAction(ConfigAlarmServiceController.CONFIG_ALARM_SERVICE_SYNC_DONE);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent.getAction());
			}
		}, filter);
		ConfigAlarmServiceController controller = ConfigAlarmServiceController.getInstance();
		controller.initService(app, MidaLor.getManager().getMediator(), MidaLor.getManager().getConfigManager());

		controller.startAlarmService(app);

		SocialTestSupport.await(() -> events.contains(ConfigAlarmServiceController.CONFIG_ALARM_SERVICE_SYNC_DONE));
		assertEquals(ConfigAlarmServiceController.CONFIG_ALARM_SERVICE_SYNC_START, events.get(0));
		assertNotNull(MidaLor.getManager().getConfigManager().getApplicationConfig());
	}

	@Test
	public void aChangedControlSettingWithTheSameSkinIsKeptAcrossARestart() throws Exception {
		File skin = new File(Constants.getSkinDefaultDirectoryPath(app));
		skin.mkdirs();
		Files.write(new File(skin, "LoginScene.xml").toPath(), "<scene/>".getBytes("UTF-8"));
		SocialTestSupport.Result fetched = new SocialTestSupport.Result();
		MidaLor.getManager().getConfigManager().fetchConfigBundleMetadata(fetched);
		assertNull(fetched.await());

		server.control = new org.json.JSONObject().put("gifting_enabled", false);
		fetched = new SocialTestSupport.Result();
		MidaLor.getManager().getConfigManager().fetchConfigBundleMetadata(fetched);
		assertNull(fetched.await());

		// a restart: nothing in memory, the config is read from the cache file
		MidaLor.getManager().getMediator().setApplicationConfig(null);
		assertTrue(MidaLor.getManager().getConfigManager().getApplicationConfig().toString().contains("gifting_enabled"));
	}
}
