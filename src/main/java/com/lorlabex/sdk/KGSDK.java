/*
 * Acts as a single process-wide SDK hub. The host activity calls its lifecycle methods, which
 * record the current activity and pass each event to every registered IActivityCallback in
 * registration order. initWithConfig parses a JSON string into a KGSDKConfig, sets logging and
 * starts several helper singletons, each in its own try so one failure does not stop the rest. The
 * data string of the launch or new intent is kept and passed to a DeepLinkHandler either when it
 * arrives or when a handler is set later. Status text goes to an optional KGSDKLogHandler.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGPlayGamesHelper;
import com.lorlabex.sdk.Social.KGTwitterHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGVKNewHelper;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.ReflectionUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.ArrayList;
import java.util.List;

import kg.sdk.core.Version;

import org.json.JSONObject;

public class KGSDK {

    private final static String LOG_TAG = "KGSDK";
    public static final String  SDK_VERSION = "2.0";
    
    //handle deep link
    private DeepLinkHandler deepLinkHandler = null;
    //handle kgsdk log
    private KGSDKLogHandler kgsdkLogHandler = null;
    /**
     * Holds the data URI of the latest launch or new intent as a string, and is null when that
     * intent has no data; it is kept so a deep-link handler set later still receives it.
     */
    private String currentIntentDataString = null;

    /**
     * Holds callbacks in registration order with no duplicates and no null entries; every fan-out
     * method walks them in that order.
     */
    private List<IActivityCallback> activityCallbacks;

    private Activity context = null;
    private KGSDKConfig config = null;

    private Runnable delayedTask;

    private static KGSDK instance = null;

    private KGSDK() {
        Version.print();
    
        activityCallbacks = new ArrayList<>(1);
        
        // create the FunBaseAgent instance reflectively if that class is present
        try {
            // Any exception from the lookup or the call is swallowed, so constructing the SDK
            // never fails because of it.
            ReflectionUtils.invokeStaticMethod("com.lorlabex.obterex.funbase.FunBaseAgent", "getInstance", null);
        } catch (Exception ignored) {

        }
    }

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static KGSDK getInstance() {
        if (instance == null) {
            instance = new KGSDK();
        }
        return instance;
    }

    /**
     * Builds a fresh KGSDKConfig and installs it only after all typed keys are read. If the string
     * cannot be parsed or a key read throws, control jumps to the outer catch: the previous config
     * stays in place and the log handler gets the exception text.
     */
    public void initWithConfig(String configString) {
        try {
            try {
                // Device info is gathered first, and a failure here is only logged, so parsing
                // still goes ahead.
                KGDevice.initDeviceInfo();
            } catch (Throwable e) {
                Log.w(LOG_TAG, "init device Info fail", e);
            }
            
            KGSDKConfig config = new KGSDKConfig();
            JSONObject jsonConfig = new JSONObject(configString);
            config.setConfigJson(jsonConfig);
            // Each typed field is set only when its key is present, so a missing key leaves it
            // null; the whole JSON is also stored for the opt lookups.
            if (jsonConfig.has(KGSDKConfig.GCM_SENDER_ID)) {
                config.setGcmSenderId(jsonConfig.getString(KGSDKConfig.GCM_SENDER_ID));
            }
            if (jsonConfig.has(KGSDKConfig.GOOGLE_CLIENT_ID_KEY)) {
                config.setGoogleClientId(jsonConfig.getString(KGSDKConfig.GOOGLE_CLIENT_ID_KEY));
            }
            if (jsonConfig.has(KGSDKConfig.GOOGLE_PLAY_IAP_BASE64_KEY)) {
                config.setGooglePlayIAPBase64Key(jsonConfig.getString(KGSDKConfig.GOOGLE_PLAY_IAP_BASE64_KEY));
            }
            if (jsonConfig.has(KGSDKConfig.VK_APP_ID)) {
                config.setVkAppId(jsonConfig.getString(KGSDKConfig.VK_APP_ID));
            }
            //微信支持
            if (jsonConfig.has(KGSDKConfig.WECHAT_APP_ID)) {
                config.setWechatAppId(jsonConfig.getString(KGSDKConfig.WECHAT_APP_ID));
            }
            if (jsonConfig.has(KGSDKConfig.WECHAT_APP_SECRET)) {
                config.setWechatAppSecret(jsonConfig.getString(KGSDKConfig.WECHAT_APP_SECRET));
            }
            
            try {
                // logEnable is an integer flag: 1 turns logging on and any other number turns it
                // off. A value that cannot be read as a number is logged and skipped without
                // failing the init.
                if (jsonConfig.has("logEnable")) {
                    setLogEnable(jsonConfig.getInt("logEnable") == 1);
                }
            } catch (Exception ex) {
                Log.w(LOG_TAG, "[initWithConfig]==> set log enable failed", ex);
            }

            // The config is installed before the helpers start, so code they run can already read
            // it through getConfig.
            this.config = config;

            try {
                // Each helper receives the activity held in context, which is null unless onCreate
                // or setContext ran before initWithConfig.
                KGGooglePlusHelper.getInstance().googlePlusHelperInit(context);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "GooglePlus init fail", e);
            }

            try {
                KGPlayGamesHelper.getInstance().playGamesInit(context);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "PlayGames init fail", e);
            }
            
            try {
                KGVKHelper.getInstance().vkHelperInit(context);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "VK init fail", e);
            }
            
            try {
                KGVKNewHelper.getInstance().vkHelperInit(context);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "VK init fail", e);
            }
            /* twitter 相关的 */
            try {
                // This helper takes the optional JSON object stored under its own key in the
                // config, not the activity.
                KGTwitterHelper.getInstance().initWithConfig(JsonUtil.optJObject(jsonConfig, "twitter"));
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Twitter init fail", e);
            }

            KGLog.i(LOG_TAG,"[KGSDK] initWithConfig this.config: ", this.config);

            // Success is reported only to a handler that is already set; nothing is kept for a
            // handler set later.
            if(kgsdkLogHandler != null) {
                kgsdkLogHandler.sdkLogCallback("native sdk init success.");
            }
        } catch (Throwable e) {
            KGLog.w("[sdk-log]","[KGSDK|initWithConfig] parse failed", e);
            if(kgsdkLogHandler!=null)
            {
                kgsdkLogHandler.sdkLogCallback(e.toString());
            }
        }
    }
    
    /**
     * Applies the flag to both local logging classes, then by reflection to an optional class's
     * static setLogEnable(boolean). If that class or method is missing, the error is logged and
     * the local settings stay as set.
     */
    public void setLogEnable(boolean enable) {
        KGLogger.setLogEnable(enable);
        
        KGLog.setDebug(enable);

        try {
            ReflectionUtils.invokeStaticMethod("com.milavia.sdk.base.FunSdk", "setLogEnable",
                    new Class[]{boolean.class},
                    enable);
        } catch (Throwable e) {
            Log.e("sdk-log", "setLogEnable failed", e);
        }
    }

    /**
     * Each lifecycle method that takes an activity calls this, so context tracks the activity of
     * the most recent such event.
     */
    public void setContext(Activity context) {
        this.context = context;

        if (delayedTask != null) {
            context.runOnUiThread(delayedTask);
            delayedTask = null;
        }
    }

    public Activity getContext() {
        return this.context;
    }

    /**
     * Null and already-registered callbacks are ignored, and nothing here removes a callback, so
     * one added stays for the life of the singleton.
     */
    public void setActivityCallback(IActivityCallback callback) {
        if (!activityCallbacks.contains(callback) && callback != null) {
            activityCallbacks.add(callback);
        }
    }

    public void setConfig(KGSDKConfig config) {
        this.config = config;
    }

    public KGSDKConfig getConfig() {
        return config;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onBackPressed();
        }
    }

    /**
     * setContext must run first, because the ad-id call and the intent read below both use
     * this.context.
     */
    public void onCreate(Activity context) {
        this.setContext(context);

        KGDevice.initializeGooglePlayAdId(this.context);
        Intent intent = this.context.getIntent();
        // A launch without data stores null here, which clears any earlier deep link.
        currentIntentDataString = intent.getDataString();
        //handle intent
        if(this.deepLinkHandler != null && currentIntentDataString != null) {
            // With no handler yet, the string waits in currentIntentDataString until
            // setDeepLinkHandler is called.
            this.deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }

        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onCreate();
        }
    }

    public void onStart(Activity context) {
        this.setContext(context);
        if (activityCallbacks != null) {
            for (IActivityCallback callback : activityCallbacks) {
                callback.onStart();
            }
        }
        
        KGLog.i(LOG_TAG, "onStart activity intentAction: ", context.getIntent().getAction());
    }

    public void onPause(Activity context) {
        this.setContext(context);
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onPause();
        }
    }

    public void onResume(Activity context) {
        this.setContext(context);
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onResume();
        }
    }

    /**
     * Unlike the other lifecycle methods, this one does not update context, and it takes the
     * activity for the lifecycle hub from KGTools.
     */
    public void onNewIntent(Intent intent) {
        KGDevice.initializeGooglePlayAdId(this.context);
        KGActivityLifecycle.instance().onNewIntent(KGTools.getActivity(), intent);
        //handle intent
        currentIntentDataString = intent.getDataString();
        if(this.deepLinkHandler != null && currentIntentDataString != null) {
            this.deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onNewIntent(intent);
        }
    }

    public void onStop(Activity context) {
        this.setContext(context);
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onStop();
        }
    }

    /**
     * The activity is stored as context even here, so context can keep a destroyed activity until
     * another lifecycle event replaces it.
     */
    public void onDestroy(Activity activity) {
        this.setContext(activity);
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onDestroy();
        }
    }

    public void onRestart(Activity context) {
        this.setContext(context);
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onRestart();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityCallbacks == null) {
            return;
        }
        for (IActivityCallback callback : activityCallbacks) {
            callback.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A handler set after launch receives the stored string at once: if onCreate saw a deep link
     * while no handler was set, that link is delivered here. The string is not cleared, so setting
     * a handler again delivers it again.
     */
    public void setDeepLinkHandler(DeepLinkHandler deepLinkHandler) {
        this.deepLinkHandler = deepLinkHandler;
        if(this.deepLinkHandler != null && currentIntentDataString != null) {
            this.deepLinkHandler.receiveDeepLinkMessage(currentIntentDataString);
        }
    }
    
    public DeepLinkHandler getDeepLinkHandler() {
        return deepLinkHandler;
    }
        
    public void setKGSDKLogHandler(KGSDKLogHandler kgsdkLogHandler) {
        this.kgsdkLogHandler = kgsdkLogHandler;
    }
        
    public KGSDKLogHandler getKGSDKLogHandler() {
        return this.kgsdkLogHandler;
    }

    /**
     * Receives status text: a success message after init, or the exception text when init fails.
     */
    public interface KGSDKLogHandler{
        void sdkLogCallback(String log);
    }

    /**
     * Receives the raw data string of the launch intent or of a new intent.
     */
    public interface DeepLinkHandler{
        void receiveDeepLinkMessage(String deepLink);
    }

    public interface PaymentHandler {
        void initFinish(String json);
        void payFinish(String json);
        void consumePurchaseFinish(String json);
    }

    public interface SocialAuthHandler {
        void socialAuthFinish(String json);
    }



}
