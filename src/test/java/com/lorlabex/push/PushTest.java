/*
 * Drives the push bridge through a Robolectric-hosted game activity and checks the scheduled
 * alarms, the shown notifications and the JSON messages handed to the Unity object "PushGO". Every
 * test starts from setUp, which builds and resumes the activity, registers the game object and
 * handler, drains the main looper and clears the recorded Unity messages, so counts cover only the
 * test's own sends. Helpers read state through Robolectric shadows: alarms() for the AlarmManager
 * queue, manager() for active notifications and messages() for the filtered Unity payloads.
 * tapAndResume replays the first notification's content intent into the activity, which is how a
 * tap is simulated.
 */
package com.lorlabex.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorlabex.push.unity.UnityBridge;
import com.lorlabex.start.PushNoticeHost;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Tests move this controller between foreground (resumed) and background (paused and stopped),
     * and that state decides whether a fired alarm or an FCM message posts a visible notification.
     */
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so each test begins with the game in the
        // foreground.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityBridge.setGameObject("PushGO");
        UnityBridge.setPushNotificationHandler();
        // Idling first lets the main-looper work queued by registration finish; the clear that
        // follows then drops whatever that work sent, so message counts in the tests start at
        // zero.
        idle();
        UnityPlayer.clearSentMessages();
    }

    @Test
    public void localNotificationFiresInBackgroundAndItsTapReachesTheGameOnResume() throws Exception {
        long before = System.currentTimeMillis();
        // The last argument is a delay in seconds: 30 here gives the 30_000 ms offset that the
        // assertion on the trigger time checks.
        UnityBridge.sendNotification("daily", "Supplies", "Ready", "{\"reward\":1}", "default", 30);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Bounding by before + 30000 and now + 30000 absorbs clock movement during the call; for
        // example, if before is 1000 and the call ends at 1005, any trigger from 31000 to 31005
        // passes.
        assertTrue(alarm.getTriggerAtMs() >= before + 30_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30_000);

        // With the activity stopped, the alarm fired next must post a notification, which
        // notifications() renders as "title: message".
        game.pause().stop();
        assertEquals(1, PushNoticeHost.fireAlarms());
        assertEquals("Supplies: Ready", PushNoticeHost.notifications());
        tapAndResume();

        JSONObject msg = new JSONObject(onlyMessage());
        assertEquals("daily", msg.getString("name"));
        assertEquals("Supplies", msg.getString("title"));
        assertEquals("Ready", msg.getString("message"));
        // The data argument comes back as the same JSON text, not as a nested object.
        assertEquals("{\"reward\":1}", msg.getString("data"));
        assertTrue(msg.getBoolean("isClickNotification"));

        // the payload was taken from the intent: a later resume sends nothing again
        game.pause().stop().restart().resume();
        idle();
        assertEquals(1, messages().size());
    }

    @Test
    public void alarmInForegroundShowsNothing() {
        // The activity is still resumed from setUp, so the alarm fires but posts nothing.
        UnityBridge.sendNotification("daily", "Supplies", "Ready", "{}", "default", 5);
        assertEquals(1, PushNoticeHost.fireAlarms());
        assertEquals("", PushNoticeHost.notifications());
    }

    @Test
    public void cancelAllRemovesShownNotificationsAndPendingAlarms() throws Exception {
        // Two alarms with different delays stay pending, while the FCM message sent in the
        // background adds one shown notification; cancelAll must clear both kinds.
        UnityBridge.sendNotification("a", "A", "first", "{}", "default", 60);
        UnityBridge.sendNotification("b", "B", "second", "{}", "default", 120);
        game.pause().stop();
        PushNoticeHost.fcmMessage("{\"title\":\"Raid\",\"message\":\"Raid soon\"}");
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertEquals("Raid: Raid soon", PushNoticeHost.notifications());

        UnityBridge.cancelAllNotification();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("", PushNoticeHost.notifications());
    }

    @Test
    public void fcmMessageGoesToTheGameAndIsShownOnlyInBackground() throws Exception {
        // In the foreground the FCM payload is forwarded to the game at once and not shown.
        PushNoticeHost.fcmMessage("{\"title\":\"Hello\",\"message\":\"In game\",\"sdk_msg_id\":\"m1\"}");
        assertEquals("In game", new JSONObject(onlyMessage()).getString("message"));
        assertEquals("", PushNoticeHost.notifications());

        game.pause().stop();
        PushNoticeHost.fcmMessage("{\"title\":\"Attack\",\"message\":\"Base attacked\",\"sdk_msg_id\":\"m2\"}");
        assertEquals("Attack: Base attacked", PushNoticeHost.notifications());
        // Messages sent before the tap are dropped so the loop below sees only what the resume
        // delivered; it accepts any message carrying m2 and the click flag, because the resume may
        // send others too.
        UnityPlayer.clearSentMessages();
        tapAndResume();

        boolean clicked = false;
        for (String m : messages()) {
            JSONObject json = new JSONObject(m);
            clicked |= "m2".equals(json.optString("sdk_msg_id")) && json.optBoolean("isClickNotification");
        }
        assertTrue(clicked);
    }

    @Test
    public void newTokenIsPassedOnOnlyAfterTheFirstToken() {
        // no Play services here: the first token never came, so a refresh is not forwarded
        PushNoticeHost.fcmToken("fresh-token");
        idle();
        assertFalse(UnityPlayer.sentMessages().stream().anyMatch(m -> m[1].equals("nativePushDeviceToken")));
    }

    private void tapAndResume() {
        // The content intent is a PendingIntent; its shadow yields the Intent it wraps. Index 0
        // needs at least one active notification, otherwise the array access throws.
        Intent tap = shadowOf(manager().getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        // Delivering the tap as a new intent and then restarting and resuming mirrors the system
        // bringing the stopped game back; idling lets the posted sends run.
        game.newIntent(tap).restart().resume();
        idle();
    }

    private String onlyMessage() {
        List<String> all = messages();
        // The assertion message lists every payload, so a failure shows what arrived instead.
        assertEquals(all.toString(), 1, all.size());
        return all.get(0);
    }

    /**
     * Idles first so posted sends are recorded, then keeps only PushGO's
     * nativePushNotificationMessage payloads (m[2]) in send order.
     */
    private static List<String> messages() {
        idle();
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages()) {
            if (m[0].equals("PushGO") && m[1].equals("nativePushNotificationMessage")) {
                out.add(m[2]);
            }
        }
        return out;
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
