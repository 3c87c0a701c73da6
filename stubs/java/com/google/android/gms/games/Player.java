// A stand-in for Play Games Services v2's com.google.android.gms.games.Player, because no registry
// here serves play-services-games: the signed-in player's id and display name.
package com.google.android.gms.games;

public final class Player {

    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
