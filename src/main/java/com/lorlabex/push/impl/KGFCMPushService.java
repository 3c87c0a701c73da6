/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token goes to the push
 * implementation held by KGPush. The data map of each incoming message goes first to KGPushUtil
 * for handling and then to a report whose failure is only logged.
 */
package com.lorlabex.push.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.push.KGPush;
import com.lorlabex.push.KGPushUtil;
import com.lorlabex.tools.KGLog;

import java.util.Map;

public class KGFCMPushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        KGLog.i("[sdk-log-push]", "[KGFCMPushService|onNewToken]==> token:", token);

        // If no push implementation is set yet, the new token is dropped and only a warning is
        // logged.
        if (KGPush.Impl() != null) {
            KGPush.Impl().refreshPushToken(token);
        } else {
            Log.w("[sdk-log-push]", "[KGFCMPushService|onNewToken] KGPush.helper is null");
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Context context = getApplicationContext();
        Map<String, String> data = remoteMessage.getData();
        KGLog.i("[sdk-log-push]", "[KGFCMPushService|onMessageReceived]==> data: ", data);

        KGPushUtil.handleRemotePush(context, data);
        // The report runs after the push has been handled and has its own catch, so a failing
        // report cannot stop the handling above.
        try {
            KGPushUtil.biReceivedRemoteMessage(data);
        } catch (Throwable e) {
            Log.w("[sdk-log-push]", "KGFCMPushService.onMessageReceived bi report fail", e);
        }
    }
}
