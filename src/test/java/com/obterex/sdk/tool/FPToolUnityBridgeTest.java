package com.obterex.sdk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.lorlabex.start.Game;
import com.lorlabex.start.Phone;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.obterex.sdk.tool.unity.FPToolUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** FPToolUnityBridge as the game calls it: the answers reach the game object ToolObject. */
@RunWith(RobolectricTestRunner.class)
public class FPToolUnityBridgeTest {

    @Before
    public void setUp() throws Exception {
        // the bridge keeps the first game activity, the selector its cache folder, FileProvider
        // each authority's folders: every test has new ones
        reset(FPToolUnityBridge.class, "currentActivity");
        reset(FPPictureSelector.class, "cacheDir");
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayer.clearSentMessages();
        FPToolUnityBridge.setGameObject("ToolObject");
        Phone.mediaStore();
    }

    private static void reset(Class<?> cls, String field) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The next message sent to the game (background work runs meanwhile), as JSON. */
    private static JSONObject answer(String method) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            List<String[]> sent = UnityPlayer.sentMessages();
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

    @Test
    public void cameraThenCropAnswersThePathOfThePictureAtTheAskedSize() throws Exception {
        FPToolUnityBridge.selectPicture(1, 120, 90, 1);
        Phone.front();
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

        FPToolUnityBridge.selectPicture(0, 64, 64, 1);
        Phone.front();
        Phone.cancel();
        assertEquals("{\"authStatus\":1,\"imagePath\":\"\"}", answer("FPSDKToolCallback").toString());
    }

    @Test
    public void savePictureWritesTheAlbumOrAnswersTheFailure() throws Exception {
        Game.savePicture(200, 100, 90);
        for (int i = 0; i < 100 && Phone.front().startsWith("no "); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        Phone.permissions(true);
        assertEquals("{\"code\":1,\"message\":\"save success\"}", answer("FPSDKToolCallback").toString());
        assertTrue(Phone.album(), Phone.album().matches("com\\.lorlabex\\.ww2-\\d+\\.jpg, [1-9]\\d* bytes"));

        FPToolUnityBridge.savePicture("target/no-such-picture.png", null, 90);
        assertEquals("{\"code\":0,\"message\":\"save picture fail!\"}", answer("FPSDKToolCallback").toString());
    }

    @Test
    public void aNewScreenshotReachesTheGameAndOtherPicturesDoNot() throws Exception {
        FPToolUnityBridge.registerScreenShotListener();
        ShadowLooper.idleMainLooper();
        Phone.front();
        Phone.permissions(true);

        String shot = Phone.screenshot();
        JSONObject answer = answer("FPSDKScreenShotCallback");
        assertEquals(0, answer.getInt("code"));
        assertTrue(shot.endsWith(" at " + answer.getString("imagePath")));

        // a picture saved to the album is no screenshot
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Game.savePicture(20, 20, 90);
        answer("FPSDKToolCallback");
        ShadowLooper.idleMainLooper();
        assertTrue(UnityPlayer.sentMessages().isEmpty());
    }
}
