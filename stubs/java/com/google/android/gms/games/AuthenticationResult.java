// A stand-in for Play Games Services v2's com.google.android.gms.games.AuthenticationResult,
// because no registry here serves play-services-games: whether a player is signed in.
package com.google.android.gms.games;

public final class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
