/*
 * Wraps two account-deletion flows for the game: restoreAccount sends a cancel-unregister request
 * through ApiManager, and openDeleteAccountWeb opens a web view whose URL carries the caller's
 * JSON plus the SDK version, app label and notch width. Both report to an AccountCallback through
 * callbackResult as a JSON string with code and msg, using 9999 for any thrown error or transport
 * error. The web flow locks screen orientation before showing the view and relies on the view's
 * close callback, or its own catch block, to unlock it.
 */
package com.lorlabex.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.lorlabex.privacy.net.ApiManager;
import com.lorlabex.privacy.util.ScaleUtil;
import com.lorlabex.privacy.view.KGDeleteAccountWebView;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.Callback;
import com.lorlabex.tools.http.KGHttp;
import com.lorlabex.tools.http.KGResponse;

import org.json.JSONObject;

public class KGAccountDeleteInternal {

    /**
     * gameId is sent together with the gameId field read from jsonStr, and missing fields become
     * empty strings. The result reaches callback from the response handler, the error handler, or
     * the outer catch if parsing or sending the request throws.
     */
    @SuppressWarnings("all")
    public static void restoreAccount(String gameId, String jsonStr, final AccountCallback callback) {

        try {

            JSONObject jsonParams = JsonUtil.buildJSONObject(jsonStr);

            String paramsGameId = jsonParams.optString("gameId", "");
            String fpid = jsonParams.optString("fpid", "");
            String lang = jsonParams.optString("lang", "");
            String token = jsonParams.optString("token", "");

            ApiManager.cancelUnregister(gameId, paramsGameId, fpid, lang, token, new Callback() {

						@Override
						public void onResponse(KGResponse response) {
							try {
								JSONObject jsonObject = response.toJSONObject();
								// A body without code is passed on as -1 rather than mapped to
								// 9999; server codes and messages are forwarded unchanged.
								int code = jsonObject.optInt("code",-1);
								String msg = jsonObject.optString("msg","");
								callbackResult(callback, code, msg);
							} catch (Throwable t) {
								callbackResult(callback,9999, "unknown mistake：" + t.toString());
							}
						}

						@Override
						public void onError(KGResponse response) {
							callbackResult(callback,9999, "unknown mistake：" + response.toString());
						}
					});

        } catch (Throwable t) {
            KGLog.w("[sdk-log-privacy]", "cancelAccountDelete error", t);
            callbackResult(callback, 9999, "unknown mistake：" + t);
        }
    }

    /**
     * Does nothing when callback is null. Otherwise it delivers a string such as
     * {"code":9999,"msg":"unknown mistake：..."}, with the key msg.
     */
    private static void callbackResult(AccountCallback callback, int code, String msg) {

        if (callback != null) {

            JSONObject jsonObj = new JSONObject();
            JsonUtil.put(jsonObj, "code", code);
            JsonUtil.put(jsonObj, "msg", msg);

            callback.onResult(jsonObj.toString());
        }
    }

    public static void openDeleteAccountWeb(String accountDeleteUrl, String jsonStr, final AccountCallback callback) {

        boolean locked = false;
        try {

            JSONObject jsonParams = JsonUtil.buildJSONObject(jsonStr);
            JsonUtil.put(jsonParams, "sdk_ver", KGConfig.sdkVersion);
            JsonUtil.put(jsonParams, "game_name", getAppName(KGTools.getActivity()));
            JsonUtil.put(jsonParams, "notch_width", ScaleUtil.getMaxNotchWidth());

            KGLog.d_F("[sdk-log-privacy]", "openDeleteAccountWeb params: {0}", jsonParams);

            // The JSON is encoded with the platform default charset, which is UTF-8 on Android,
            // and NO_WRAP keeps the Base64 on one line; it then goes through KGHttp.encode before
            // it becomes the params query value.
            String encodeParams = Base64.encodeToString(jsonParams.toString().getBytes(), Base64.NO_WRAP);
            String url = accountDeleteUrl + "/home?params=" + KGHttp.encode(encodeParams);

            KGLog.d_F("[sdk-log-privacy]", "openDeleteAccountWeb url: {0}", url);

            final Activity activity = KGTools.getActivity();
            // Orientation stays locked while the page is open and is unlocked in the close
            // callback, so every way of closing the view must invoke it (or below, if it is not shown).
            KGPrivacy.getInstance().lockScreenOrientation();
            locked = true;

            // The close callback forwards whatever code the view reports, while the message is
            // fixed.
            KGTools.showKGView(new KGDeleteAccountWebView(activity, url, code -> {
                KGPrivacy.getInstance().unlockScreenOrientation();
                callbackResult(callback, code, "No!");
            }));

        } catch (Throwable t) {
            // The view was not shown, so its close callback will not run: the lock ends here and
            // the callback receives 9999, as in restoreAccount.
            KGLog.w("[sdk-log-privacy]", "openDeleteAccountWeb error", t);
            if (locked) {
                KGPrivacy.getInstance().unlockScreenOrientation();
            }
            callbackResult(callback, 9999, "unknown mistake：" + t);
        }
    }


    /**
     * Reads the application label resource. Any failure prints the trace and returns null, which
     * is then stored as game_name. One such failure is a label given as a literal string, which
     * leaves labelRes at 0.
     */
    private static  String getAppName(Context context)
    {
        String appName = null;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appName;
    }

}
