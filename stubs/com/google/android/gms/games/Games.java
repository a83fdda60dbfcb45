/*
 * Stand-in for Play Games (com.google.android.gms.games.Games), not project code. There is no games
 * service here: the player is the signed-in account, and unlocked achievements are kept per player.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /** player id -> achievement ids unlocked */
    public static final Map<String, Set<String>> unlocked = new ConcurrentHashMap<>();

    private Games() {
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        return new GamesClient();
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(account);
    }

    public static class GamesClient {
        private View popups;

        public Task<Void> setViewForPopups(View view) {
            popups = view;
            return Tasks.forResult(null);
        }
    }

    public static class PlayersClient {
        private final GoogleSignInAccount account;

        PlayersClient(GoogleSignInAccount account) {
            this.account = account;
        }

        public Task<Player> getCurrentPlayer() {
            return Tasks.forResult(new Player() {
                public String getPlayerId() {
                    return account.getId();
                }

                public String getDisplayName() {
                    return account.getDisplayName();
                }
            });
        }
    }

    public static class AchievementsClient {
        private final GoogleSignInAccount account;

        AchievementsClient(GoogleSignInAccount account) {
            this.account = account;
        }

        public Task<Intent> getAchievementsIntent() {
            return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
        }

        public void unlock(String id) {
            unlocked.computeIfAbsent(account.getId(), k -> ConcurrentHashMap.newKeySet()).add(id);
        }
    }
}
