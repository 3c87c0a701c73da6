/*
 * Signs a user in with Apple through Firebase Auth and reports the outcome as a JSON string to one
 * stored SocialAuthHandler. login stores the handler and runs init, which registers the helper as
 * the SDK activity callback and obtains FirebaseAuth. It then resumes a pending sign-in or starts
 * a new provider flow. On success the uid, email and display name are collected and a fresh ID
 * token is fetched before a single callback is sent. Auth or token failures send an error code
 * instead.
 */
package com.lorlabex.sdk.Social;

import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.OAuthProvider;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import java.util.Arrays;

import org.json.JSONObject;

public class KGAppleHelper implements IActivityCallback {
    private static final String LOG_TAG = "KGAppleHelper";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile KGAppleHelper instance;
    private FirebaseAuth mAuth;
    /**
     * Holds the handler from the latest login call; each result, success or error, goes to it, and
     * a later login replaces it.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    private KGAppleHelper() {
    }

    public static KGAppleHelper getInstance() {
        // Checks once without the lock for the common case, then again inside it so that two
        // racing threads create only one instance.
        if (instance == null) {
            synchronized (KGAppleHelper.class) {
                if (instance == null) {
                    instance = new KGAppleHelper();
                }
            }
        }
        return instance;
    }

    public void init() {
        // mAuth doubles as the initialised flag: once it is set, later calls return at once, so
        // the callback is registered only once. If FirebaseAuth.getInstance throws, mAuth stays
        // null and the next call tries again.
        if (this.mAuth != null) {
            return;
        }
        try {
            KGSDK.getInstance().setActivityCallback(this);
            this.mAuth = FirebaseAuth.getInstance();
            KGLog.d("[sdk-log]", "[KGAppleHelper|init]==> apple init");
        } catch (Throwable e) {
            KGLog.e(LOG_TAG, "[KGAppleHelper|init] apple init failed", e);
        }
    }

    public void login(KGSDK.SocialAuthHandler handler) {
        KGLogger.i(LOG_TAG, "[KGAppleHelper]: apple login");
        // Stored before the flow starts so that whichever listener fires below reaches this
        // caller.
        this.socialAuthHandler = handler;
        init();
        // Firebase keeps an in-progress provider sign-in across activity recreation; reusing it
        // avoids launching a second sign-in screen.
        Task<AuthResult> pendingAuthResult = this.mAuth.getPendingAuthResult();
        if (pendingAuthResult == null) {
            // Uses the apple.com provider with the email and name scopes, so the returned user can
            // carry an email and a display name.
            OAuthProvider provider = OAuthProvider.newBuilder("apple.com").setScopes(Arrays.asList("email", "name")).build();
            pendingAuthResult = this.mAuth.startActivityForSignInWithProvider(KGSDK.getInstance().getContext(), provider);
        }
        // Success continues to the token fetch; failure reports error 46002.
        pendingAuthResult.addOnSuccessListener(this::onAuthSuccess).addOnFailureListener(this::onAuthFailure);
    }

    private void onAuthSuccess(AuthResult authResult) {
        KGLog.w(LOG_TAG, "[KGAppleHelper|auth]==> onSuccess:" + authResult);
        // When the result or its user is null, no callback is sent.
        if (authResult != null) {
            FirebaseUser user = authResult.getUser();
            if (user != null) {
                final JSONObject object = new JSONObject();
                JsonUtil.put(object, "errorCode", 0);
                // getNotNull turns missing fields into empty strings; for example, a user with no
                // email yields socialEmail "".
                JsonUtil.put(object, "socialId", getNotNull(user.getUid()));
                JsonUtil.put(object, "socialEmail", getNotNull(user.getEmail()));
                JsonUtil.put(object, "socialName", getNotNull(user.getDisplayName()));
                // forceRefresh is true, so a newly issued ID token is requested. The partly filled
                // object is captured by the lambda and completed only when the token arrives.
                user.getIdToken(true)
                        .addOnSuccessListener(tokenResult -> onTokenResult(object, tokenResult))
                        .addOnFailureListener(this::onTokenFailure);
            }
        }
    }

    private void onTokenResult(JSONObject object, GetTokenResult tokenResult) {
        if (tokenResult != null) {
            JsonUtil.put(object, "socialToken", getNotNull(tokenResult.getToken()));
            // The only success callback, carrying errorCode 0, socialId, socialEmail, socialName
            // and socialToken.
            handleCallback(object.toString());
        }
    }

    private void onTokenFailure(Exception e) {
        KGLog.w(LOG_TAG, "[KGAppleHelper|getIdToken]==> failed", e);
        JSONObject object = new JSONObject();
        // 46001 marks a sign-in that succeeded but whose token fetch failed, as distinct from
        // 46002, where the sign-in itself failed.
        JsonUtil.put(object, "errorCode", 46001);
        JsonUtil.put(object, "errorMessage", "Apple auth failed !");
        handleCallback(object.toString());
    }

    private void onAuthFailure(Exception e) {
        KGLog.w(LOG_TAG, "[KGAppleHelper|auth]==> cancel", e);
        JSONObject object = new JSONObject();
        JsonUtil.put(object, "errorCode", 46002);
        JsonUtil.put(object, "errorMessage", "Apple auth cancel !");
        handleCallback(object.toString());
    }

    private void handleCallback(String result) {
        // Read into a local once so the null check and the call use the same handler.
        KGSDK.SocialAuthHandler handler = this.socialAuthHandler;
        if (handler != null) {
            handler.socialAuthFinish(result);
        }
    }

    public void logout() {
        // Does nothing if init never obtained FirebaseAuth; the stored handler is kept.
        FirebaseAuth firebaseAuth = this.mAuth;
        if (firebaseAuth != null) {
            firebaseAuth.signOut();
        }
    }

    /**
     * Maps null to "" so null values from Firebase become empty strings in the result.
     */
    private String getNotNull(String str) {
        return str == null ? "" : str;
    }
}
