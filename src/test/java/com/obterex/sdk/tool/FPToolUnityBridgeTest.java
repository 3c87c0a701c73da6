/*
 * Drives FPToolUnityBridge's picture picking, picture saving and screenshot listening as the game
 * does, and checks the JSON each sends to the game object ToolObject. setUp clears static state by
 * reflection, so no test sees the previous test's activity, cache folder or FileProvider paths.
 * Each test plays the user through Phone: it starts the front screen, taps dialogs, answers
 * permissions, and answers or cancels other apps. answer() reads the result, polling because the
 * bridge also works off the main thread. asked() and reply() play the other app that the picture
 * screen starts for a result.
 */
package com.obterex.sdk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lorlabex.start.Game;
import com.lorlabex.start.Phone;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.obterex.sdk.tool.unity.FPToolUnityBridge;
import com.obterex.sdk.tool.util.FPTool;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** FPToolUnityBridge as the game calls it: the answers reach the game object ToolObject. */
@RunWith(RobolectricTestRunner.class)
public class FPToolUnityBridgeTest {

    @Before
    public void setUp() throws Exception {
        // the bridge keeps the first game activity, the selector its cache folder, FileProvider
        // each authority's folders: every test has new ones
        reset(FPToolUnityBridge.class, "currentActivity");
        reset(FPPictureSelector.class, "cacheDir");
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Builds a fresh game activity after the statics are cleared.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.clearSentMessages();
        FPToolUnityBridge.setGameObject("ToolObject");
        Phone.mediaStore();
    }

    /**
     * Sets a static field to null: passing null as the instance works only for static fields.
     */
    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The next message sent to the game (background work runs meanwhile), as JSON. */
    private static JSONObject answer(String method) throws Exception {
        // 500 rounds of 10 ms, about 5 s, while background work finishes and posts.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            List<String[]> sent = UnityPlayer.sentMessages();
            // Only the first message is checked; clearing all of them means the next call sees
            // only newer ones.
            if (!sent.isEmpty()) {
                UnityPlayer.clearSentMessages();
                assertEquals("ToolObject", sent.get(0)[0]);
                assertEquals(method, sent.get(0)[1]);
                return new JSONObject(sent.get(0)[2]);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to the game");
    }

    /** The front screen's next request to another app, once its background work has made it. */
    private static Intent asked() throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            // Each call takes the next started intent; a start with a negative request code is not
            // a request for a result and is skipped.
            ShadowActivity.IntentForResult asked = shadowOf(Phone.frontActivity()).getNextStartedActivityForResult();
            if (asked != null && asked.requestCode >= 0) {
                return asked.intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no other app asked");
    }

    private static void reply(Intent asked, Intent result) {
        // Hands RESULT_OK with the given data to the front screen for that intent; idling runs its
        // handling.
        shadowOf(Phone.frontActivity()).receiveResult(asked, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    private static String pictureSize(String path) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the dimensions, which is all the checks compare.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        return size.outWidth + "x" + size.outHeight;
    }

    @Test
    public void cameraThenCropAnswersThePathOfThePictureAtTheAskedSize() throws Exception {
        // In these tests the first argument 1 picks the camera and 0 the album; the middle two are
        // the size, and the last 1 asks for a crop.
        FPToolUnityBridge.selectPicture(1, 120, 90, 1);
        Phone.front();
        // Positive on the camera explanation, then the grant; the two answers are the camera's and
        // the cropper's.
        Phone.tapDialog("positive");
        Phone.permissions(true);
        Phone.answer();
        Phone.answer();

        JSONObject answer = answer("FPSDKToolCallback");
        assertEquals(1, answer.getInt("authStatus"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(answer.getString("imagePath"), size);
        assertEquals(120, size.outWidth);
        assertEquals(90, size.outHeight);
    }

    @Test
    public void refusedCameraAndCancelledAlbumAnswerAnEmptyPath() throws Exception {
        FPToolUnityBridge.selectPicture(1, 0, 0, 0);
        Phone.front();
        Phone.tapDialog("positive");
        Phone.permissions(false);
        assertEquals("{\"authStatus\":0,\"imagePath\":\"\"}", answer("FPSDKToolCallback").toString());

        // A cancelled album pick still has authStatus 1, since no permission was refused, but an
        // empty path.
        FPToolUnityBridge.selectPicture(0, 64, 64, 1);
        Phone.front();
        Phone.cancel();
        assertEquals("{\"authStatus\":1,\"imagePath\":\"\"}", answer("FPSDKToolCallback").toString());
    }

    @Test
    public void aPictureScreenRecreatedWhileTheAlbumIsOpenAnswersTheFirstPick() throws Exception {
        FPToolUnityBridge.selectPicture(0, 0, 0, 0);
        Phone.front();
        // The album intent is kept from before the recreate, so reply() can answer it later.
        Intent album = asked();
        recreateFront();
        // the new screen waits for the album's answer instead of opening the album again
        for (ShadowActivity.IntentForResult again; (again = shadowOf(Phone.frontActivity()).getNextStartedActivityForResult()) != null; ) {
            assertTrue("asked again: " + again.intent, again.requestCode < 0);
        }

        // A 30x20 PNG stands as the picked picture; with crop 0 and size 0x0, the path must decode
        // at that size.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        reply(album, new Intent().setData(Uri.fromFile(picture)));
        JSONObject answer = answer("FPSDKToolCallback");
        assertEquals("30x20", pictureSize(answer.getString("imagePath")));
    }

    /** The screen in front is destroyed and made again, as on a configuration change. */
    private static void recreateFront() throws Exception {
        // Phone keeps the front screen's controller in a private static field named front.
        Field front = Phone.class.getDeclaredField("front");
        front.setAccessible(true);
        ((ActivityController<?>) front.get(null)).recreate();
    }

    @Test
    public void aPictureScreenRecreatedWhileItExplainsTheCameraPermissionExplainsAgain() throws Exception {
        FPToolUnityBridge.selectPicture(1, 0, 0, 0);
        Phone.front();
        recreateFront();
        // The dialog is still there to tap after the recreate, so the new screen showed it again;
        // the refusal then answers authStatus 0.
        Phone.tapDialog("positive");
        Phone.permissions(false);
        assertEquals("{\"authStatus\":0,\"imagePath\":\"\"}", answer("FPSDKToolCallback").toString());
    }

    @Test
    public void anEmptyPickAnswersAnEmptyPathAndACropperBitmapIsTheCrop() throws Exception {
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.png");
        // A zero-byte file: picking it answers authStatus 1 with an empty path.
        empty.createNewFile();
        FPToolUnityBridge.selectPicture(0, 0, 0, 0);
        Phone.front();
        reply(asked(), new Intent().setData(Uri.fromFile(empty)));
        assertEquals("{\"authStatus\":1,\"imagePath\":\"\"}", answer("FPSDKToolCallback").toString());

        // a cropper that answers with the cropped bitmap and leaves the output file alone
        FPToolUnityBridge.selectPicture(0, 120, 90, 1);
        Phone.front();
        Phone.answer();
        // The cropper's reply carries only a 120x90 bitmap in "data"; the answered path must
        // decode at that size.
        reply(asked(), new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
        assertEquals("120x90", pictureSize(answer("FPSDKToolCallback").getString("imagePath")));
    }

    @Test
    public void theTopActivityIsTheLastOpened() {
        Robolectric.buildActivity(Activity.class).setup();
        // Two plain activities are built; getTopActivity must return the later one.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(second, FPTool.getTopActivity());
    }

    @Test
    public void savePictureWritesTheAlbumOrAnswersTheFailure() throws Exception {
        Game.savePicture(200, 100, 90);
        // Up to 100 rounds of 10 ms, until Phone.front() stops reporting "no ..." screen.
        for (int i = 0; i < 100 && Phone.front().startsWith("no "); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Phone.permissions(true);
        assertEquals("{\"code\":1,\"message\":\"save success\"}", answer("FPSDKToolCallback").toString());
        // The album entry is named after the package plus digits and must hold at least one byte.
        assertTrue(Phone.album(), Phone.album().matches("com\\.lorlabex\\.ww2-\\d+\\.jpg, [1-9]\\d* bytes"));

        // A missing file answers code 0 with "save picture fail!".
        FPToolUnityBridge.savePicture("target/no-such-picture.png", null, 90);
        assertEquals("{\"code\":0,\"message\":\"save picture fail!\"}", answer("FPSDKToolCallback").toString());
    }

    @Test
    public void aNewScreenshotReachesTheGameAndOtherPicturesDoNot() throws Exception {
        FPToolUnityBridge.registerScreenShotListener();
        ShadowLooper.idleMainLooper();
        Phone.front();
        Phone.permissions(true);

        // Phone.screenshot() returns a description ending in " at " and the picture's path, which
        // must equal the path the game gets.
        String shot = Phone.screenshot();
        JSONObject answer = answer("FPSDKScreenShotCallback");
        assertEquals(0, answer.getInt("code"));
        assertTrue(shot.endsWith(" at " + answer.getString("imagePath")));
        // registered again: the first observers are released, not left behind
        FPToolUnityBridge.registerScreenShotListener();
        ShadowLooper.idleMainLooper();
        // Exactly one observer is left on the external images URI after registering twice.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());

        // a picture saved to the album is no screenshot
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Game.savePicture(20, 20, 90);
        answer("FPSDKToolCallback");
        ShadowLooper.idleMainLooper();
        // Nothing else reached the game, so the saved picture was not reported as a screenshot.
        assertTrue(UnityPlayer.sentMessages().isEmpty());
    }

    @Test
    public void anInterruptedPermissionRequestAnswersARefusal() throws Exception {
        FPToolUnityBridge.registerScreenShotListener();
        ShadowLooper.idleMainLooper();
        Phone.front();
        // the system ends the request with no results
        shadowOf(Phone.frontActivity()).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(Phone.frontActivity()).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data counts as a refusal: code 1 and "User rejects".
        assertEquals("{\"code\":1,\"msg\":\"User rejects\"}", answer("FPSDKScreenShotCallback").toString());
    }
}
