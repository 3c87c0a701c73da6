/*
 * Checks FPChat through the static calls the game makes, after FPChat.init with a resumed
 * UnityPlayerActivity. One test checks the notification channel. Two walk the permission flow:
 * Phone names the screen in front, answers the system permission prompt and taps the rationale
 * dialog.
 */
package com.obterex.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.provider.Settings;

import com.lorlabex.start.Phone;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.obterex.sdk.chat.activity.PermissionsActivity;
import com.obterex.sdk.chat.util.ChatUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** FPChat as the game calls it: the notification channel and the permission answers. */
@RunWith(RobolectricTestRunner.class)
public class FPChatTest {

    /**
     * Given to FPChat.init, and used to reach the NotificationManager that holds the chat channel.
     */
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        FPChat.init(game);
    }

    @Test
    public void initNotificationMakesTheChatChannel() {
        FPChat.initNotification();
        NotificationManager manager = game.getSystemService(NotificationManager.class);
        // The channel ChatUtil.KEY_CHANNEL_ID must exist with IMPORTANCE_HIGH after
        // initNotification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(ChatUtil.KEY_CHANNEL_ID).getImportance());
        assertTrue(FPChat.isNotificationsEnabled());
    }

    @Test
    public void aMissingPermissionNeedsARequestWhetherOrNotItIsAsked() throws Exception {
        // Only the camera is granted, so audio stays missing for the checks below.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A granted permission needs no request, even when asking is on.
        assertFalse(FPChat.isNeedRequestPermissions(ChatUtil.UNITY_CAMERA, "", "", "", true));
        assertTrue(FPChat.isNeedRequestPermissions(ChatUtil.UNITY_AUDIO, "", "", "", false));
        // An empty permission array also answers true.
        assertTrue(FPChat.isNeedRequestPermissions(new String[0], "", "", "", false));
        assertEquals("no screen started", Phone.front());

        assertTrue(FPChat.isNeedRequestPermissions(ChatUtil.UNITY_AUDIO, "Needs the microphone", "Settings", "No", true));
        // With asking on, the missing permission brings up PermissionsActivity.
        assertEquals(PermissionsActivity.class.getName(), Phone.front());
        Phone.permissions(false);
        Phone.permissions(false);
        // each ask gets one answer: the rationale shows once, after the second refusal
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Positive on the rationale must finish the screen and open the app's details settings for
        // com.lorlabex.ww2.
        assertEquals("tapped positive on \"Needs the microphone\", dialog closed", Phone.tapDialog("positive"));
        assertTrue(Phone.frontActivity().isFinishing());
        assertTrue(Phone.front().endsWith("the system opened " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.lorlabex.ww2"));
    }

    @Test
    public void aPermissionAllowedOnTheSecondAskEndsTheScreen() throws Exception {
        assertTrue(FPChat.isNeedRequestPermissions(ChatUtil.UNITY_AUDIO, "Needs the microphone", "Settings", "No", true));
        Phone.front();
        Phone.permissions(false);
        // A refusal followed by a grant never shows the rationale, and the screen finishes.
        Phone.permissions(true);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(Phone.frontActivity().isFinishing());
    }
}
