/*
 * Provides the Firebase Cloud Messaging implementation of KGPush. It initializes the default
 * Firebase app with the application context, then asks Firebase Messaging for the registration
 * token asynchronously. A successful token is passed to the supplied listener; on any failure the
 * listener is not called.
 */
package com.lorlabex.push.impl;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorlabex.push.KGPush;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import kg.sdk.push.fcm.Version;

public final class KGPushImpl extends KGPush {
    static {
        // Runs once, when the class is first loaded.
        Version.print();
    }
    
    @Override
    protected void getDevicePushToken(@NonNull OnPushTokenSuccessListener onPushTokenSuccessListener) {
        try {
            // initializeApp returns null when no Firebase options can be found for the app; in
            // that case no token is requested and the listener never hears back.
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(KGTools.getAppContext());
            if (firebaseApp == null) {
                Log.w("[sdk-log-push]", "[KGPushImpl|getDevicePushToken]==> FirebaseApp is null");
                return;
            }
            
            // The lambda runs later, when the task completes, so the caller gets either exactly
            // one token or nothing, and no error callback.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    KGLog.w("[sdk-log-push]", "Fetching FCM registration token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                KGLog.i("[sdk-log-push]", "[KGPushImpl|getDevicePushToken|onSuccess] token: ", token);
                onPushTokenSuccessListener.onToken(token);
            });
            
        } catch (Exception e) {
            // This catch covers only the setup above; exceptions thrown inside the completion
            // lambda do not reach it.
            Log.w("[sdk-log-push]", "[KGPushImpl|getDevicePushToken]==> firebaseApp init failed", e);
        }
    }
}
