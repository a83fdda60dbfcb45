package co.midalor.bigfishscenepack.ui.scene.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import co.midalor.bigfishscenepack.ScenePackTestSupport;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SocialTestSupport;
import co.midalor.sdk.core.RaveMergePolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Find friends (its connect widgets) and the merge decision, each shown from an example. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindFriendsAndMergeSceneTest {

    @After
    public void tearDown() {
        SocialTestSupport.shutDown();
    }

    @Test
    public void findFriendsShowsItsConnectWidgets() throws Exception {
        final ScenePackTestSupport pack = new ScenePackTestSupport().start();
        new FindFriendsScene(pack.activity).show();
        assertTrue(pack.shown("connect-view-Facebook"));
        assertTrue(pack.shown("connect-view-Google"));
        assertTrue(pack.shown("connect-view-Phonebook"));
    }

    @Test
    public void mergeDecisionIsReported() throws Exception {
        final ScenePackTestSupport pack = new ScenePackTestSupport().start();
        final List<Boolean> decisions = new ArrayList<Boolean>();
        BigFishMergeDecisionScene scene = new BigFishMergeDecisionScene(pack.activity);
        scene.setCurrentUser(MidaLor.getCurrentUser());
        scene.setOtherUser(MidaLor.getCurrentUser());
        scene.setMergeDecisionListener(new RaveMergePolicy.RaveMergeDecisionListener() {
            @Override
            public void mergeDecision(boolean shouldMerge) {
                decisions.add(shouldMerge);
            }
        });
        scene.show();
        assertEquals(MidaLor.getCurrentUser().getDisplayName(), ((TextView) pack.top().findViewByXMLId("other-user-displayname")).getText().toString());

        pack.tap("merge-button");

        assertEquals(1, decisions.size());
        assertTrue(decisions.get(0));
        assertNull(pack.top());
    }
}
