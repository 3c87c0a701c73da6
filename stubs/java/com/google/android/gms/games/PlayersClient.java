// A stand-in for Play Games Services v2's com.google.android.gms.games.PlayersClient, because no
// registry here serves play-services-games: the current player is the one the sign-in settings
// name (playgames.playerId, playgames.displayName); with none, the task fails.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import stubs.SignInSettings;

public final class PlayersClient {

    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        if (!GamesSignInClient.signedIn()) {
            return Tasks.forException(new IllegalStateException("not authenticated: no current player"));
        }
        return Tasks.forResult(new Player(SignInSettings.get("playgames.playerId"),
                SignInSettings.get("playgames.displayName")));
    }
}
