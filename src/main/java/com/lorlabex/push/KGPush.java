/*
 * Abstract push front-end: one implementation instance is created lazily and hooked into activity
 * lifecycle events, subclasses supply the device token through getDevicePushToken, and the
 * registered PushNotificationHandler receives tokens and notification payloads as strings. Local
 * notifications are scheduled as AlarmManager broadcasts to LocalPushNotify, each with a fresh
 * request code, and are cancelled together whenever an activity resumes. When a token arrives or
 * an activity resumes, extras left on the current activity's intent by a tapped notification are
 * turned into JSON, passed to the handler and then removed so they are not delivered twice.
 */
package com.lorlabex.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;

import java.util.Calendar;

import kg.sdk.push.Version;

import org.json.JSONObject;

public abstract class KGPush {

    public static final String _TAG = "[sdk-log-push]";

    /**
     * Intent actions that mark a launch intent as coming from a tapped remote or local
     * notification; handleIntentDataAndCallback compares against them and resets the action
     * afterwards.
     */
    public static final String REMOTE_NOTIFICATION_ACTION   = "com.lorlabex.remote.notification.action";
    public static final String LOCAL_NOTIFICATION_ACTION    = "com.lorlabex.local.notification.action";

    /**
     * Lazily created singleton, written only inside the synchronized block in Impl.
     */
    private static KGPush helper;

    /**
     * 获取实现类实例
     */
    public static KGPush Impl() {
        // Double-checked lookup: the unlocked read serves repeat callers, and the second check
        // inside the lock stops two threads from both creating and registering an instance.
        if (helper != null) {
            return helper;
        }
        synchronized (KGPush.class) {
            if (helper != null) {
                return helper;
            }
            // The concrete subclass comes from KGTools.create by class name, and its lifecycle
            // callback is registered once, right after creation, so resume handling starts with
            // the first instance.
            helper = (KGPush) KGTools.create("com.lorlabex.push.impl.KGPushImpl");
            KGActivityLifecycle.instance().registerLifecycle(helper.mLifecycleCallback);
        }
        return helper;
    }

    public interface PushNotificationHandler {

        void receivePushNotificationMessage(String notificationMsg);

        void receivePushDeviceToken(String pushToken);
    }

    private PushNotificationHandler mPushNotificationHandler;

    /**
     * Stores the handler, then requests the device token; if no activity exists yet, the request
     * is deferred to a main-thread task that retries every 500 ms until one does.
     */
    public void setPushNotificationHandler(PushNotificationHandler listener) {
        KGLog.d_F(_TAG, ">>>>>> KGPush.setPushNotificationHandler <<<<<<");
        mPushNotificationHandler = listener;
        if (KGTools.getActivity() == null) {
            new Handler(Looper.getMainLooper()).postDelayed(obtainDelayCallbackPushInfoTask(), 500);
            return;
        }
        getDevicePushToken(obtainPushTokenSuccessListener());
    }

    protected KGPush() {
        Version.print();
    }

    /**
     * On every resumed activity, notifications and scheduled local alarms are cleared first;
     * notification extras are consumed only when a handler exists, so they stay on the intent
     * until one is registered.
     */
    private final KGActivityLifecycle.ILifecycleCallback mLifecycleCallback = new KGActivityLifecycle.LifecycleCallback() {
        @Override
        public void onResumed(Activity activity) {
            cancelAllNotificationAndAlarm();
            if (mPushNotificationHandler == null) {
                KGLog.d(_TAG, "KGPush.onResumed: listener is null, skip...");
                return;
            }
            handlePushOnResumed(activity);
        }
    };

    /**
     * Next PendingIntent request code for local notifications; it starts at 0 and rises by one per
     * scheduled alarm, so distinct codes keep FLAG_UPDATE_CURRENT from replacing earlier alarms.
     */
    private int mRequestCode;

    /**
     * Schedules a one-shot RTC_WAKEUP alarm delaySecond seconds from now that broadcasts to
     * LocalPushNotify with the fields as extras, e.g. delaySecond 60 at 12:00:00 fires around
     * 12:01:00. The sound argument is stored as soundName. Failures are logged and swallowed.
     */
    public void sendLocalNotification(String name, String title, String msg, String data, String sound, int delaySecond) {
        try {
            Context context = KGTools.getAppContext();
            Intent intent = new Intent(context, LocalPushNotify.class);
            intent.setAction(LOCAL_NOTIFICATION_ACTION);
            intent.putExtra("name", name);
            intent.putExtra("title", title);
            intent.putExtra("message", msg);
            intent.putExtra("data", data);
            intent.putExtra("soundName", sound);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, delaySecond);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            KGLog.e(_TAG, "[KGPush|sendLocalNotification] send notification failed", e);
        }
    }

    /**
     * Clears posted notifications, then cancels alarms by rebuilding the component and action used
     * in sendLocalNotification for every request code from mRequestCode down to 0; PendingIntent
     * matching ignores extras, so each rebuilt intent matches the alarm with that code. After
     * three sends mRequestCode is 3, so codes 3, 2, 1 and 0 are cancelled.
     */
    public void cancelAllNotificationAndAlarm() {
        try {
            NotificationManager notificationManager = (NotificationManager) KGTools.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Throwable e) {
            Log.w(_TAG, "[KGPush|cancelAllNotificationAndAlarm] cancel notification failed", e);
        }

        Activity activity = KGTools.getActivity();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, LocalPushNotify.class);
        intent.setAction(LOCAL_NOTIFICATION_ACTION);
        for (int requestCode = mRequestCode; requestCode >= 0; requestCode--) {
            try {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntent);
            } catch (Exception e) {
                Log.w(_TAG, "[KGPush|cancelAllNotificationAndAlarm] cancel alarm failed", e);
            }
        }
    }

    /**
     * Forwards a changed token only after the first token callback has run; mPushToken keeps that
     * first value and is not replaced here.
     */
    public void refreshPushToken(String newToken) {
        KGLog.i(_TAG, "[KGPush|refreshPushToken] token: ", newToken);
        if (mPushNotificationHandler != null && mPushToken != null) {
            // only forwarded once the initial token callback has set mPushToken
            mPushNotificationHandler.receivePushDeviceToken(newToken);
        }
    }

    public PushNotificationHandler getPushHandler() {
        return mPushNotificationHandler;
    }

    private String mPushToken;

    /**
     * Returns a self-rescheduling main-thread task: while KGTools.getActivity() is null it posts
     * itself again after 500 ms, otherwise it requests the token once.
     */
    private Runnable obtainDelayCallbackPushInfoTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (KGTools.getActivity() == null) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 500);
                    return;
                }
                getDevicePushToken(obtainPushTokenSuccessListener());
            }
        };
    }

    /**
     * Token callback: records the token, even an empty one; with a handler present it forwards a
     * non-empty token and then delivers pending notification extras from the current activity's
     * intent.
     */
    private OnPushTokenSuccessListener obtainPushTokenSuccessListener() {
        return token -> {
            KGLog.d(_TAG, ">>>>>> KGPush.obtainPushTokenSuccessListener <<<<<<");
            mPushToken = token;
            if (mPushNotificationHandler == null) {
                return;
            }
            if (!TextUtils.isEmpty(token)) {
                mPushNotificationHandler.receivePushDeviceToken(token);
            }
            handleIntentDataAndCallback(KGTools.getActivity());
        };
    }

    public interface OnPushTokenSuccessListener {
        void onToken(String token);
    }

    /**
     * Implemented by the concrete subclass to fetch the token and report it through the listener.
     */
    protected abstract void getDevicePushToken(OnPushTokenSuccessListener onSuccessListener);

    private void handlePushOnResumed(Activity activity) {
        KGLog.d(_TAG, ">>>>>> KGPush.handlePushOnResumed <<<<<<");
        handleIntentDataAndCallback(activity);
    }

    /**
     * Two payload sources are read: the local-notification extras name, title, message and data,
     * and the gcm_message string of a remote one; each reaches the handler as its own message.
     */
    private void handleIntentDataAndCallback(Activity activity) {
        JSONObject jsonObject = null;
        Bundle bundle = activity.getIntent().getExtras();
        // Any non-empty extras bundle starts a payload, not only one put there by a notification.
        if (bundle != null && !bundle.isEmpty()) {
            jsonObject = new JSONObject();
            JsonUtil.put(jsonObject, "name",     bundle.getString("name"));
            JsonUtil.put(jsonObject, "title",    bundle.getString("title"));
            JsonUtil.put(jsonObject, "message",  bundle.getString("message"));
            String data = bundle.getString("data");
            JsonUtil.put(jsonObject, "data",     data);
            KGLog.i(_TAG, "[KGPush|handleIntentData] intentData: ", data);
        }

        String action = activity.getIntent().getAction();
        KGLog.i(_TAG, "KGPush.handleIntentData action: ", action);
        // A local-notification launch adds isClickNotification true, so even a launch without
        // extras yields a payload holding just that flag.
        if (LOCAL_NOTIFICATION_ACTION.equals(action)) {
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            JsonUtil.put(jsonObject, "isClickNotification", true);
        }
        String notificationMsg = jsonObject == null ? null : jsonObject.toString();
        // Extras are removed only when a handler exists, so a later resume or token callback can
        // still deliver them; once removed, the next call finds no payload.
        if (mPushNotificationHandler != null) {
            activity.getIntent().removeExtra("data");
            activity.getIntent().removeExtra("name");
            activity.getIntent().removeExtra("title");
            activity.getIntent().removeExtra("message");
            if (!TextUtils.isEmpty(notificationMsg)) {
                mPushNotificationHandler.receivePushNotificationMessage(notificationMsg);
            }
        }

        String fcmMessage = activity.getIntent().getStringExtra("gcm_message");
        KGLog.i(_TAG, "KGPush.handleIntentData fcmMessage: ", fcmMessage);
        // Only a remote-notification launch marks the message as clicked and reports a click
        // event; a gcm_message extra under another action is passed on unchanged.
        if (!TextUtils.isEmpty(fcmMessage) && REMOTE_NOTIFICATION_ACTION.equals(action)) {
            JSONObject fcmJson = JsonUtil.buildJSONObject(fcmMessage);
            JsonUtil.put(fcmJson, "isClickNotification", true);
            fcmMessage = fcmJson.toString();
            KGPushUtil.biClickPushNotification(fcmJson);
        }
        if (mPushNotificationHandler != null) {
            activity.getIntent().removeExtra("gcm_message");
            if (!TextUtils.isEmpty(fcmMessage)) {
                mPushNotificationHandler.receivePushNotificationMessage(fcmMessage);
            }
            // Resetting the action to ACTION_MAIN stops later resumes from treating the same
            // intent as a notification click again.
            if (REMOTE_NOTIFICATION_ACTION.equals(action) || LOCAL_NOTIFICATION_ACTION.equals(action)) {
                activity.getIntent().setAction(Intent.ACTION_MAIN);
            }
        }
    }
}
