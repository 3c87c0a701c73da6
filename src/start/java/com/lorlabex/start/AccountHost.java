package com.lorlabex.start;

import com.milavia.sdk.base.utils.FunSPref;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.impl.AccountManager;

import org.robolectric.RuntimeEnvironment;

import stubs.server.AccountServer;

/**
 * The player's past for the user center, for calls files and tests: what earlier starts of the
 * game left behind, and what happens to the account elsewhere.
 */
public final class AccountHost {

    /** The SDK's preferences, where AccountManager keeps the user under this key across starts. */
    private static final String PREFERENCES = "kg_sdk_sp";
    private static final String STORED_USER = "fp_account_user";

    private AccountHost() {
    }

    /**
     * A returning player: the phone's account signed in on an earlier start, whose session the app
     * stored; the next init restores it. Returns the stored user.
     */
    public static String returningPlayer(String phone) {
        String user = AccountServer.signIn(phone);
        FunSPref.putStr(RuntimeEnvironment.getApplication(), STORED_USER, user);
        return user;
    }

    /**
     * The player clears the app's data: nothing is stored any more, as on a new install; the next
     * init restores nobody.
     */
    public static void clearData() {
        RuntimeEnvironment.getApplication().deleteSharedPreferences(PREFERENCES);
    }

    /**
     * The game's Java side inits the account SDK again, now with isShowAccountLogin set (what it
     * leaves empty keeps its earlier value): its login window is the password window.
     */
    public static void showAccountLogin() {
        FPInfo info = new FPInfo();
        info.isShowAccountLogin = true;
        FPAccountSDK.getInstance().init(info);
    }

    /**
     * The stored user's session ends on the server (the account signed in elsewhere).
     */
    public static void signedInElsewhere() {
        AccountServer.endSession(AccountManager.getInstance().getFpUser().sessionKey);
    }
}
