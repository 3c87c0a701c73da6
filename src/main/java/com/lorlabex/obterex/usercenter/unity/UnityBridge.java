/*
 * Static entry points that Unity calls to drive the account features of KGUserCenterHelper, plus
 * the path that sends results back. setGameObjectName stores the receiving Unity object, which
 * every sendToUnity call shares, so it should be set before any results arrive. initFPAccount
 * registers one callback that routes each of its six result kinds to a fixed Unity method name.
 * The action methods hand their work to the UI thread, while findCurrentSessionKey runs on the
 * calling thread and returns its value at once.
 */
package com.lorlabex.obterex.usercenter.unity;

import com.lorlabex.obterex.usercenter.KGUserCenterCallback;
import com.lorlabex.obterex.usercenter.KGUserCenterHelper;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.unity.KGUnityHelper;

public class UnityBridge {

    private static String gameObject;

    public static void setGameObjectName(String name) {
        KGLog.i("sdk-log-KGUserCenterHelper", "[setGameObject|from-unity]==> gameObject: ", name);
        gameObject = name;
    }

    public static void initFPAccount(final String configJsonStr) {
        KGLog.i("sdk-log-KGUserCenterHelper", "[initFPAccount|from-unity]==> configJsonStr= " + configJsonStr);
        // Each result string is forwarded unchanged, and the Unity method name tells the game
        // which operation it answers.
        KGUserCenterHelper.get().initFPAccount(configJsonStr, new KGUserCenterCallback() {
            @Override
            public void onInitResult(String result) {
                sendToUnity("nativeFPInitAccountCallback", result);
            }

            @Override
            public void onBindResult(String result) {
                sendToUnity("nativeFPBindAccountCallback", result);
            }

            @Override
            public void onSwitchResult(String result) {
                sendToUnity("nativeFPSwitchAccountCallback", result);
            }

            @Override
            public void onVerifyResult(String result) {
                sendToUnity("nativeFPVerifyAccountCallback", result);
            }

            @Override
            public void onVerifyCurrentAccountResult(String result) {
                sendToUnity("nativeFPVerifyCurrentAccountCallback", result);
            }

            @Override
            public void onAuthResult(String result) {
                sendToUnity("nativeFPAccountAuthCallback", result);
            }
        });
    }

    public static void auth(){
        KGLog.i("sdk-log-KGUserCenterHelper", "[auth|from-unity]==> auth");
        // The helper call is handed to the UI thread through ThreadUtil, and its results come back
        // to Unity through the callback registered in initFPAccount.
        ThreadUtil.runOnUI(() -> KGUserCenterHelper.get().auth());
    }

    public static void bindAccount(final String nickName, final String avatar) {
        KGLog.i("sdk-log-KGUserCenterHelper", "[bind|from-unity]==> nickName= " + nickName + "\tavatar=" + avatar);
        ThreadUtil.runOnUI(() -> KGUserCenterHelper.get().bind(nickName, avatar));
    }

    public static void switchAccount(){
        KGLog.i("sdk-log-KGUserCenterHelper", "[switchAccount|from-unity]");
        ThreadUtil.runOnUI(() -> KGUserCenterHelper.get().switchAccount());
    }

    public static void openUserCenter(final String fpUid, final String fpid) {
        KGLog.i("sdk-log-KGUserCenterHelper", "[openUserCenter|from-unity] fpUid =" + fpUid + "\tfpid" + fpid);
        ThreadUtil.runOnUI(() -> KGUserCenterHelper.get().openUserCenter(fpUid, fpid));
    }

    public static void verifyAccount(final String fpUid) {
        KGLog.i("sdk-log-KGUserCenterHelper", "[verifyAccount|from-unity] fpUid =" + fpUid);
        ThreadUtil.runOnUI(() -> KGUserCenterHelper.get().verifyAccount(fpUid));
    }

    public static void verifyCurrentAccount(final String fpUid) {
        KGLog.i("sdk-log-KGUserCenterHelper", "[verifyCurrentAccount|from-unity] fpUid: ", fpUid);
        ThreadUtil.runOnUI(() -> KGUserCenterHelper.get().verifyCurrentAccount(fpUid));
    }

    public static void cleanAllAccountUI() {
        ThreadUtil.runOnUI(() -> KGUserCenterHelper.get().cleanAllAccountUI());
    }

    /**
     * Unlike the other actions, this runs synchronously on the caller's thread and returns the
     * helper's value directly.
     */
    public static String findCurrentSessionKey() {
        return KGUserCenterHelper.get().findCurrentSessionKey();
    }

    /**
     * Targets the gameObject stored by setGameObjectName; if that was never called, the name
     * passed on is null.
     */
    public static void sendToUnity(String method, String paramJson) {
        KGLog.i("sdk-log-KGUserCenterHelper", "[sendToUnity|to-unity] method" + method + "\tparamJson=" + paramJson);
        KGUnityHelper.sendToUnity(gameObject, method, paramJson);
    }
}
