// A stand-in for Play Games Services v2's com.google.android.gms.games.GamesSignInClient, because
// no registry here serves play-services-games. The player is signed in when the sign-in settings
// name one (playgames.playerId); otherwise signIn completes as cancelled (not authenticated) and
// requestServerSideAccess fails. The answers are real play-services Tasks, so listeners run on the
// main thread as usual.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import stubs.SignInSettings;

public final class GamesSignInClient {

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn()));
    }

    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(signedIn()));
    }

    /** The server auth code of playgames.serverAuthCode ("" when that key is empty). */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!signedIn()) {
            return Tasks.forException(new IllegalStateException("not authenticated: sign-in cancelled"));
        }
        return Tasks.forResult(SignInSettings.get("playgames.serverAuthCode"));
    }

    static boolean signedIn() {
        return !SignInSettings.get("playgames.playerId").isEmpty();
    }
}
