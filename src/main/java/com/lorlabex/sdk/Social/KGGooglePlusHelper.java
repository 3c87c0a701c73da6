/*
 * Runs Google sign-in for the SDK and reports the outcome as a JSON string to a
 * KGSDK.SocialAuthHandler. googlePlusHelperInit must run first: it registers the helper with KGSDK
 * as an activity callback, then builds and connects the GoogleApiClient that googleLogin and
 * googleLogout use. googleLogin keeps the caller's handler in a field and launches the sign-in
 * screen. The answer comes back through onActivityResult, which turns the account into a success
 * payload or an error. Connection failures report through the same stored handler.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.StrUtil;

import org.json.JSONObject;

public class KGGooglePlusHelper implements GoogleApiClient.OnConnectionFailedListener, IActivityCallback {
    private final static String LOG_TAG = KGGooglePlusHelper.class.getSimpleName();
    private GoogleApiClient googleApiClient;

    /**
     * Set by googleLogin and read by onActivityResult and onConnectionFailed. While it is still
     * null, a call to either callback throws inside its try block and is only logged.
     */
    private KGSDK.SocialAuthHandler socialAuthHandler = null;

    /**
     * Created on the first getInstance call and reused on every later call.
     */
    private static KGGooglePlusHelper instance = null;
    /**
     * Becomes true only after the client is built and connect returns without throwing, so after a
     * failed init googlePlusHelperInit can be called again to retry.
     */
    private boolean isGooglePlusHelperInit = false;

    public static KGGooglePlusHelper getInstance() {
        if (instance == null) {
            instance = new KGGooglePlusHelper();
        }
        return instance;
    }

    public void googlePlusHelperInit(Activity activity) {
        if (isGooglePlusHelperInit) {
            return;
        }
        // Runs before the try block, so it repeats on each retry after a failed init. Registering
        // this object lets KGSDK hand it activity events such as the sign-in result.
        KGSDK.getInstance().setActivityCallback(this);
        try {
            KGLog.i(LOG_TAG,"[KGGooglePlusHelper|googlePlusHelperInit]==> clientId= ", KGSDK.getInstance().getConfig().getGoogleClientId());
            // Asks for an ID token for the configured Google client id plus the user's email.
            // These later fill socialToken and socialEmail in onActivityResult.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(KGSDK.getInstance().getConfig().getGoogleClientId())
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .build();
            googleApiClient.connect();
            isGooglePlusHelperInit = true;
        }catch (Throwable e){
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper] googlePlusHelperInit error !!!", e);
        }
    }

    /**
     * Request code given to startActivityForResult. onActivityResult ignores results that carry
     * any other code.
     */
    private static final int RC_SIGN_IN = 9001;

    public void googleLogin( KGSDK.SocialAuthHandler authHandler) {
        KGLog.i(LOG_TAG, "[KGGooglePlusHelper|googleLogin]");
        socialAuthHandler = authHandler;
        try {
            // Clears the previously chosen default account and reconnects, so the last account is
            // not reused silently.
            googleApiClient.clearDefaultAccountAndReconnect();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            KGSDK.getInstance().getContext().startActivityForResult(signInIntent, RC_SIGN_IN);
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> startActivityForResult failed", e);
            try {
                JSONObject errorObj = new JSONObject();
                errorObj.put("errorCode", 42001);
                errorObj.put("errorMessage", "GooglePlus: connection error.");
                socialAuthHandler.socialAuthFinish(errorObj.toString());
            } catch (Exception e1) {
                KGLog.e(LOG_TAG, "[KGGooglePlusHelper|googleLogin]==> callback auth failed", e1);
            }
        }
    }

    public void googleLogout() {
        // The result callback is empty, so the caller is never told when sign-out finishes or
        // whether it worked.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {

            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            JSONObject errorObj = new JSONObject();
            errorObj.put("errorCode", 42001);
            errorObj.put("errorMessage", "GooglePlus: connection error.");
            socialAuthHandler.socialAuthFinish(errorObj.toString());
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onConnectionFailed]", e);
        }
    }

    /**
     * The lifecycle hooks from here through onRequestPermissionResult are required by
     * IActivityCallback and do nothing in this class.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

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
    public void onBackPressed() {

    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            JSONObject resultObj = new JSONObject();
            // Only the sign-in request is handled. Any other request code falls through without
            // calling the handler.
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result == null) {
                    KGLog.w(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> result is null");
                } else {
                    KGLog.i(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> status: ", result.getStatus());
                }
                // Success needs a non-null result, a successful status and an account. Anything
                // else, such as a cancelled account picker, produces errorCode 42002.
                if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                    GoogleSignInAccount acct = result.getSignInAccount();
                    resultObj.put("errorCode", 0);
                    resultObj.put("socialName", acct.getDisplayName());
                    resultObj.put("socialEmail", acct.getEmail());
                    resultObj.put("socialId", acct.getId());
                    // This is only populated because init asked for an ID token with
                    // requestIdToken.
                    resultObj.put("socialToken", acct.getIdToken());
                } else {
                    resultObj.put("errorCode", 42002);
                    resultObj.put("errorMessage", "GooglePlus: authorization error.");
                }
                socialAuthHandler.socialAuthFinish(resultObj.toString());
            }
        } catch (Exception e) {
            KGLog.e(LOG_TAG, "[KGGooglePlusHelper|onActivityResult]==> " + StrUtil.toString(data.getExtras()), e);
        }
    }
}
