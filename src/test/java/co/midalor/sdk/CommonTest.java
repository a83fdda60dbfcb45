package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.RaveCommonManager;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.GiftType;
import socialserver.SocialServer;

/** Achievements, game recommendations and gift types through the common manager (action layer). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonTest {

	private SocialServer server;
	private RaveCommonManager common;
	private final AtomicReference<Object> result = new AtomicReference<Object>();
	private final AtomicReference<String> error = new AtomicReference<String>();

	@Before
	public void setUp() throws Exception {
		server = SocialTestSupport.server();
		assertNull(SocialTestSupport.initialize());
		common = MidaLor.getManager().getCommonManager();
		common.setOperationCallback(new IOperationManager.IOperationCallback() {
			@Override
			public void publishResult(int operation, Object r) {
				result.set(r);
			}

			@Override
			public void error(int operation, String msg) {
				error.set(msg);
			}
		});
	}

	@After
	public void tearDown() {
		SocialTestSupport.shutDown();
	}

	@Test
	public void achievementsAreFetchedAndStored() throws Exception {
		server.achievements.add(new JSONObject().put("uuid", "a1").put("key", "first_win").put("name", "First win")
				.put("image_url", "https://backend-api.example/a1.png").put("unlocked", true));
		server.achievements.add(new JSONObject().put("uuid", "a2").put("key", "jackpot").put("name", "Jackpot").put("unlocked", false));

		common.getAchievements();
		SocialTestSupport.await(() -> result.get() != null);

		List<Achievement> unlocked = common.getAchiewementsList(true);
		assertEquals(1, unlocked.size());
		assertEquals("https://backend-api.example/a1.png", unlocked.get(0).getImageUrl());
		assertEquals("Jackpot", common.getAchievementByKey("jackpot").getName());
	}

	@Test
	public void gameRecommendationsAreStoredWithTheirResources() throws Exception {
		server.recommendations.add(new JSONObject().put("uuid", "g1").put("name", "Solitaire")
				.put("image_url", "https://backend-api.example/g1.png")
				.put("resources", new JSONObject().put("promo_image", "https://backend-api.example/g1-promo.png")));

		common.getGameRecommendations(10, 0);
		SocialTestSupport.await(() -> result.get() != null);

		List<Application> games = common.getGamesRecommendationsList();
		assertEquals(1, games.size());
		assertEquals("Solitaire", games.get(0).getName());
		assertEquals("https://backend-api.example/g1-promo.png", games.get(0).getResources().getPromoImageUrl());
	}

	@Test
	public void giftTypesOfAnOutsideIdAreReadAndDetached() throws Exception {
		server.giftTypes.put("coins/ext1", new JSONObject().put("key", "coins").put("name", "Coins")
				.put("can_gift", true).put("can_request", false));

		common.fetchGiftTypeForExternalId("coins", "ext1");
		SocialTestSupport.await(() -> result.get() != null);
		GiftType giftType = (GiftType) result.get();
		assertEquals("Coins", giftType.getName());
		assertTrue(giftType.getCanGift());

		result.set(null);
		common.detachGiftTypeForExternalId("coins", "ext1");
		SocialTestSupport.await(() -> result.get() != null);
		assertFalse(server.giftTypes.containsKey("coins/ext1"));

		common.fetchGiftTypeForExternalId("coins", "ext1");
		SocialTestSupport.await(() -> error.get() != null);
	}
}
