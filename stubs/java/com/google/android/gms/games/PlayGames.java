// A stand-in for Play Games Services v2's com.google.android.gms.games.PlayGames, because no
// registry here serves play-services-games. Its clients sign in the player that the sign-in
// settings name (keys playgames.playerId, playgames.displayName, playgames.serverAuthCode; see
// stubs.SignInSettings) and report "not authenticated" when they name none.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }
}
