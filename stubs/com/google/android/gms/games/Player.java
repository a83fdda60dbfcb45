/*
 * Stand-in for a Play Games player (com.google.android.gms.games.Player), not project code.
 */
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
