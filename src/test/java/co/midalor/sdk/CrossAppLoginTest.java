package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.sdk.internal.cal.CALBroadcastSupport;
import co.midalor.sdk.internal.cal.CALV30Support;

/** The signed-in user is shared with the device's other apps, and withdrawn at log out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrossAppLoginTest {

	@Before
	public void setUp() throws Exception {
		SocialTestSupport.server();
		assertNull(SocialTestSupport.initialize());
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	@Test
	public void theSignedInUserIsSharedAndWithdrawnAtLogOut() throws Exception {
		MidaLor.authenticationManager.registerConnectPlugin(new TokenConnectPlugin("player@mail.example"));
		SocialTestSupport.Result login = new SocialTestSupport.Result();
		MidaLor.loginWith("Email", login);
		assertNull(login.await());
		String me = MidaLor.getCurrentUser().getRaveId();

		RaveCrossAppLoginManager.CALData shared = new RaveCrossAppLoginManager(RuntimeEnvironment.getApplication()).read();
		assertEquals(me, shared.uuid);
		assertFalse(shared.isAnonymous);
		assertEquals(me, new CALV30Support(RuntimeEnvironment.getApplication()).readCALData().uuid);

		SocialTestSupport.Result logout = new SocialTestSupport.Result();
		MidaLor.logOut(logout);
		assertNull(logout.await());

		shared = new RaveCrossAppLoginManager(RuntimeEnvironment.getApplication()).read();
		assertTrue(shared.isAnonymous);
		assertEquals(MidaLor.getCurrentUser().getRaveId(), shared.uuid);
	}

	@Test
	public void loginDataBroadcastByAnAppSignedOtherwiseIsNotTaken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RaveCrossAppLoginManager cal = new RaveCrossAppLoginManager(app);
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		Intent broadcast = new Intent("co.midalor.sdk.cal.BROADCAST").putExtra("data", new JSONObject()
				.put("server", RaveSettings.get(RaveSettings.General.ServerURL)).put("uuid", "shared-user")
				.put("last_modified", Long.MAX_VALUE).toString());

		app.createPackageContext("com.example.other", 0).sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		RaveCrossAppLoginManager.CALData shared = cal.read();
		assertTrue(shared == null || !"shared-user".equals(shared.uuid));

		// the same broadcast from an app holding the signature permission is taken
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("shared-user", cal.read().uuid);
	}

	@Test
	public void twoSignInsSharedBeforeTheirBroadcastsArriveSettleOnTheLater() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		RaveCrossAppLoginManager cal = new RaveCrossAppLoginManager(RuntimeEnvironment.getApplication());
		cal.publish("first-user", "first", "First", false);
		cal.publish("second-user", "second", "Second", false);
		for (int i = 0; i < 100 && !main.isIdle(); i++) {
			main.runOneTask();
		}
		assertTrue(main.isIdle());
		assertEquals("second-user", new CALBroadcastSupport(RuntimeEnvironment.getApplication()).readCALData().uuid);
	}
}
