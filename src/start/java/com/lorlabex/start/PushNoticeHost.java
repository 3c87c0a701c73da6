package com.lorlabex.start;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.lorlabex.notice.view.KGNoticeView;
import com.lorlabex.push.impl.KGFCMPushService;
import com.lorlabex.tools.KGWindowManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the push and notice modules, for calls files and tests: what Android, FCM,
 * the user and the notice window's page engine do, which Robolectric doesn't.
 */
public final class PushNoticeHost {

    private PushNoticeHost() {
    }

    /** Time passes until every scheduled alarm is due: each one fires. Returns how many fired. */
    public static int fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
            fired++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return fired;
    }

    /** The shown notifications, newest last: "title: text" each. */
    public static String notifications() {
        StringBuilder sb = new StringBuilder();
        for (StatusBarNotification n : manager().getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            sb.append(sb.length() == 0 ? "" : " | ").append(extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return sb.toString();
    }

    /**
     * The user taps the newest notification: its intent reaches the game's (single-task) activity
     * as a new intent; it resumes after that (the calls file's @resume). Returns the intent.
     */
    public static String tapNotification(Activity activity) {
        StatusBarNotification[] shown = manager().getActiveNotifications();
        if (shown.length == 0) {
            return "no notification";
        }
        Intent intent = shadowOf(shown[shown.length - 1].getNotification().contentIntent).getSavedIntent();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        return intent.toString();
    }

    /** FCM delivers a data message (a JSON object of strings) to the app's messaging service. */
    public static void fcmMessage(String json) throws Exception {
        Bundle bundle = new Bundle();
        JSONObject data = new JSONObject(json);
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            bundle.putString(key, data.getString(key));
        }
        Robolectric.buildService(KGFCMPushService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    /** FCM hands the app a new registration token. */
    public static void fcmToken(String token) {
        Robolectric.buildService(KGFCMPushService.class).create().get().onNewToken(token);
    }

    /**
     * The notice window's page engine loads its URL from the server. Returns "status url", or
     * "no notice window".
     */
    public static String noticePage() throws IOException {
        WebView web = noticeWebView();
        if (web == null) {
            return "no notice window";
        }
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode() + " " + url;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The user follows a link of the notice page (resolved against the page's URL): the window's
     * WebViewClient handles it, or the web view loads it. Returns the URL loaded last.
     */
    public static String noticeLink(String href) {
        WebView web = noticeWebView();
        if (web == null) {
            return "no notice window";
        }
        ShadowWebView shadow = shadowOf(web);
        String url = href.startsWith("http") ? href
                : Uri.parse(shadow.getLastLoadedUrl()).buildUpon().encodedPath(href).encodedQuery(null).build().toString();
        if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getLastLoadedUrl();
    }

    /** The notice page fails to load (no network). Returns the URL loaded after it. */
    public static String noticeLoadError() {
        WebView web = noticeWebView();
        if (web == null) {
            return "no notice window";
        }
        ShadowWebView shadow = shadowOf(web);
        shadow.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", shadow.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getLastLoadedUrl();
    }

    static WebView noticeWebView() {
        View view = (View) KGWindowManager.getNativeWindow(KGNoticeView.class);
        return view == null ? null : findWebView(view);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager manager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
