/*
 * Static entry points that a Unity game calls to reach the Android SDK, plus the callbacks that
 * carry asynchronous results back. Synchronous queries, such as device details, notch size and
 * Play Services availability, delegate to KGDevice, KGUtils or Build and return the value
 * directly. Social login, payment, deep links and SDK log forwarding instead register a KGSDK
 * handler whose callbacks send a string to Unity through KGUnityHelper.sendToUnity, addressed to
 * the game object named by setGameObjectName. That name is read when a callback fires, so it must
 * be set before any result arrives. Many calls also need KGSDK.getInstance().getContext() to
 * return an Activity.
 */
package com.lorlabex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.util.Log;

import com.lorlabex.sdk.Payment.KGGooglePlayIAP;
import com.lorlabex.sdk.Social.KGDiscordHelper;
import com.lorlabex.sdk.Social.KGGooglePlusHelper;
import com.lorlabex.sdk.Social.KGPlayGamesHelper;
import com.lorlabex.sdk.Social.KGTwitterHelper;
import com.lorlabex.sdk.Social.KGVKHelper;
import com.lorlabex.sdk.Social.KGVKNewHelper;
import com.lorlabex.sdk.Utils.KGDevice;
import com.lorlabex.sdk.Utils.KGUtils;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.unity.KGUnityHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnityBridge {
    private static final String LOG_TAG = "sdk-log-core";

    /**
     * Target object of every sendToUnity call in this class. It stays null until setGameObjectName
     * is called.
     */
    private static String gameObject;

    public static void setGameObjectName(String name) {
        gameObject = name;
    }

    // 基础设备信息
    public static String getDeviceId() {
        return KGDevice.getDeviceUUID(KGSDK.getInstance().getContext());
    }

    public static String getDeviceType() {
        return KGDevice.getDeviceType();
    }

    public static String getDeviceName() {
        return KGDevice.getDeviceName();
    }

    public static String getOsName() {
        return KGDevice.getOsName();
    }

    public static String getOsVersion() {
        return KGDevice.getOsVersion();
    }

    public static String getDeviceLanguage() {
        return KGDevice.getLanguage(Locale.getDefault());
    }

    public static String getCountryCode() {
        return KGDevice.getCountryCode(Locale.getDefault());
    }

    public static String getHardWare() {
        return KGDevice.getHardWare();
    }

    public static String getAndroidId() {
        return KGDevice.getAndroidId(KGSDK.getInstance().getContext());
    }

    public static String getAndroidIMEI() {
        return KGDevice.getAndroidIMEI(KGSDK.getInstance().getContext());
    }

    public static String getMacAddress() {
        return KGDevice.getMacAddress(KGSDK.getInstance().getContext());
    }

    public static String getAndroidGAID() {
        return KGDevice.getGooglePlayAdId(KGSDK.getInstance().getContext());
    }

    public static String getCurrentTimeZone() {
        return KGDevice.getCurrentTimeZone();
    }

    public static String getAndroidKeyStoreMD5() {
        return KGDevice.getAndroidKeyStoreMD5();
    }

    public static int judgeDeviceLevel() {
        return KGDevice.judgeDeviceLevel();
    }

    public static String getBatteryInfo() {
        // This getter and the next few return values already stored in KGDevice fields instead of
        // computing them on each call.
        return KGDevice.BATTERY_INFO;
    }

    public static String getNetworkInfo() {
        return KGDevice.NETWORK_INFO;
    }

    public static String getResolutionInfo() {
        return KGDevice.RESOLUTION_INFO;
    }

    public static String getDisplaySize() {
        return KGDevice.DISPLAY_SIZE;
    }

    public static String getRomGB() {
        // ROM_GB is an int and is returned as its decimal string; for example, 64 becomes "64".
        return Integer.toString(KGDevice.ROM_GB);
    }

    public static String getCPUMaxFreqKHz() {
        return Integer.toString(KGDevice.getCPUMaxFreqKHz());
    }

    public static String getRamMB() {
        // Divides twice by 1024 using integer division, so 4294967296 becomes "4096" and any
        // remainder below one MB is dropped.
        return Long.toString(KGDevice.getTotalMemory() / 1024 / 1024);
    }

    public static long getRemainingStorageMB() {
        return KGDevice.getRemainingStorageMB();
    }

    public static String getCpuType() {
        return KGDevice.getCpuType();
    }

    public static String getGpuType() {
        return KGDevice.getGPUType();
    }

    public static String getProductName() {
        // Despite the method name, this returns the device brand reported by KGDevice.getBrand.
        return KGDevice.getBrand();
    }

    public static String getClientIp() {
        return KGDevice.CLIENT_IP;
    }

    // 公共api
    public static void showMessageBox(String title, String message, String buttonText, String cancelButtonText) {
        final Activity activity = KGSDK.getInstance().getContext();
        // The dialog is built inside runOnUiThread because Android views must be created on the
        // main thread. Only a positive button is added, and it just dismisses the dialog.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, id) -> dialog.dismiss())
                .show());
    }

    public static boolean isNotificationEnable() {
        return KGUtils.isNotificationEnable(KGSDK.getInstance().getContext());
    }

    public static void openNotificationSetting() {
        KGUtils.goToSetting(KGSDK.getInstance().getContext());
    }

    public static String getAssetsJsonConfig(String fileName) {
        // A null file name returns null without calling KGUtils.
        if (fileName != null) {
            return KGUtils.getAssetsJsonConfig(fileName);
        }

        return null;
    }

    public static boolean isMiuiPreinstallApp() {
        return KGUtils.isMiuiPreinstallApp(KGSDK.getInstance().getContext().getPackageName());
    }

    // NativeSDK api
    public static void initNativeSDK(String config) {
        KGSDK.getInstance().initWithConfig(config);
    }

    public static void setLogEnable(boolean isOpen) {
        KGSDK.getInstance().setLogEnable(isOpen);
    }

    public static void setDeepLinkHandler() {
        KGLog.i(LOG_TAG, "[from-unity] setDeepLinkHandler");
        // The handler forwards each deep link message unchanged to the receiveDeepLinkMessage
        // method on the Unity object.
        KGSDK.getInstance().setDeepLinkHandler(new KGSDK.DeepLinkHandler() {
            @Override
            public void receiveDeepLinkMessage(String deepLinkMessage) {
                KGLog.i(LOG_TAG, "[to-unity] receiveDeepLinkMessage deepLinkMessage = " + deepLinkMessage);
                KGUnityHelper.sendToUnity(gameObject, "receiveDeepLinkMessage", deepLinkMessage);
            }
        });
    }

    public static void setKGSDKLogHandler() {
        KGLog.i(LOG_TAG, "[from-unity] setKGSDKLogHandler");
        // Each SDK log line is forwarded unchanged to nativeSDKLogCallback on the Unity object.
        KGSDK.getInstance().setKGSDKLogHandler(new KGSDK.KGSDKLogHandler() {
            @Override
            public void sdkLogCallback(String sdkLogMessage) {
                KGLog.i(LOG_TAG, "[to-unity] sdkLogCallback sdkLogMessage = " + sdkLogMessage);
                KGUnityHelper.sendToUnity(gameObject, "nativeSDKLogCallback", sdkLogMessage);
            }
        });
    }

    // 社交账号系统

    public static void socialAuth(String socialType) {
        KGLog.i(LOG_TAG, "[from-unity] socialAuth: ", socialType);
        // Every provider below receives this same handler, so Unity gets results on
        // socialAuthCallback whichever provider ran.
        KGSDK.SocialAuthHandler socialAuthHandler = new KGSDK.SocialAuthHandler() {
            @Override
            public void socialAuthFinish(String authInfo) {
                KGLog.i(LOG_TAG, "[to-unity] socialAuthResult: ", authInfo);
                KGUnityHelper.sendToUnity(gameObject, "socialAuthCallback", authInfo);
            }
        };

        // A null or empty type returns without calling any provider, so Unity never receives a
        // socialAuthCallback for that request.
        if (socialType == null || socialType.isEmpty()) {
            return;
        }

        switch (socialType) {
            case "vk":
                // Fall back to the legacy VK helper when the new one cannot handle the login
                if (!KGVKNewHelper.getInstance().vkLogin(socialAuthHandler)) {
                    KGVKHelper.getInstance().vkLogin(socialAuthHandler);
                }
                break;
            case "google":
                // Needs googlePlusHelperInit to have run first. Without it, the handler receives
                // errorCode 42001.
                KGGooglePlusHelper.getInstance().googleLogin(socialAuthHandler);
                break;
            case "wechat":
                // wechat and apple only log an error. No callback is sent, which is also what
                // happens for unknown types in default.
                Log.e(LOG_TAG, "[from-unity] not wechat impl");
                break;
            case "apple":
                Log.e(LOG_TAG, "[from-unity] not apple impl");
                break;
            case "twitter":
                KGTwitterHelper.getInstance().auth(socialAuthHandler);
                break;
            case "play_games":
                // Needs KGPlayGamesHelper.playGamesInit to have run first. Otherwise the handler
                // receives errorCode 42101 with "PlayGames: not init".
                KGPlayGamesHelper.getInstance().playGamesLogin(socialAuthHandler);
                break;
            case "discord":
                KGDiscordHelper.get().auth(socialAuthHandler);
                break;
            default:
        }
    }

    // 谷歌支付接入

    public static void paymentInit(String products) {
        KGLog.i(LOG_TAG, "[from-unity] paymentInit: ", products);
        
        // Checked before the handler is built, so an empty product list means no init and no
        // paymentInitFinishCallback.
        if (products == null || products.isEmpty()) {
            return;
        }

        KGSDK.PaymentHandler paymentHandler = new KGSDK.PaymentHandler() {
            @Override
            public void initFinish(String result) {
                KGLog.i(LOG_TAG, "[to-unity] payment initFinish: ", result);
                KGUnityHelper.sendToUnity(gameObject, "paymentInitFinishCallback", result);
            }

            @Override
            public void payFinish(String result) {
                KGLog.i(LOG_TAG, "[to-unity] payment payFinish: ", result);
                KGUnityHelper.sendToUnity(gameObject, "payFinishCallback", result);
            }

            @Override
            public void consumePurchaseFinish(String result) {
                KGLog.i(LOG_TAG, "[to-unity] payment consumePurchaseFinish: ", result);
                // The Unity method names used in this class must match the receiving script
                // character for character, including this one.
                KGUnityHelper.sendToUnity(gameObject, "consumePuchaseFinishCallback", result);
            }
        };

        try {
            // products must be a JSON array string. A parse error is printed, no init happens, and
            // Unity hears nothing back.
            JSONArray jsonArray = new JSONArray(products);
            KGGooglePlayIAP.getInstance().googlePlayIAPInit(jsonArray, paymentHandler);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pay(String productId, String orderId) {
        KGLog.i_F(LOG_TAG, "[from-unity] pay: {0} & {1}", productId, orderId);
        // No handler is passed here. In this class, payFinishCallback is sent only through the
        // paymentHandler registered in paymentInit.
        KGGooglePlayIAP.getInstance().pay(productId, orderId);
    }

    public static void consumePurchase(String purchaseInfo) {
        KGLog.i(LOG_TAG, "[from-unity] consumePurchase: ", purchaseInfo);
        try {
            // purchaseInfo must be a JSON object string. Malformed input is printed, no consume is
            // started, and Unity gets no callback.
            JSONObject purchase = new JSONObject(purchaseInfo);
            KGGooglePlayIAP.getInstance().consumePurchase(purchase);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 刘海屏接入
    public static boolean isNotchScreen() {
        boolean isNotchScreen = KGUtils.isNotchScreen(KGSDK.getInstance().getContext());
        KGLog.i(LOG_TAG, "[from-unity] isNotchScreen: ", isNotchScreen);
        return isNotchScreen;
    }

    public static int getNotchWidth() {
        int notchWidth = KGUtils.getNotchWidth(KGSDK.getInstance().getContext());
        KGLog.i(LOG_TAG, "[from-unity] getNotchWidth: ", notchWidth);
        return notchWidth;
    }

    public static int getAndroidVersion() {
        KGLog.i(LOG_TAG, "[from-unity] getAndroidVersion: ", Build.VERSION.SDK_INT);
        // Returns the numeric API level from Build.VERSION.SDK_INT, not a release name string.
        return Build.VERSION.SDK_INT;
    }

    public static boolean checkGooglePlayServices() {
        // Needs the Activity from KGSDK. The result is logged and returned unchanged.
        boolean result = KGDevice.checkPlayServices(KGSDK.getInstance().getContext());
        KGLog.i(LOG_TAG, "[from-unity] checkGooglePlayServices: ", result);
        return result;
    }
}
