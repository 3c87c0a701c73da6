/*
 * Starts ImageImportActivity by class name from the game with JSON extras and drives the
 * permission dialog and the camera or gallery and crop screens. It then reads what came back. The
 * last message the player received holds the target object, the method and the picture path, and
 * the path is empty when the user refuses or backs out. When the game player is gone, the picture
 * is sent to an upload server and no message goes to the game. Each test clears FileProvider's
 * cached folders and the message record so that earlier runs leave nothing behind.
 */
package com.lorlabex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.lorlabex.start.Game;
import com.lorlabex.start.Phone;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import stubs.server.UploadServer;

/** The game starts ImageImportActivity with its extras; the picture's path comes back or is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class ImageImportActivityTest {

    /**
     * The activity is started by name, so it is found from this string rather than a class
     * reference.
     */
    private static final String CLASS = "com.zennerel.global.ImageImportActivity";
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's folders for the process; every test has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection opens it to empty the map.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Sent messages outlive activities; clearing them lets lastMessage see only this test's
        // sends.
        UnityPlayer.clearSentMessages();
    }

    /**
     * Gives null when nothing was sent; otherwise it gives the newest message as object, method
     * and argument.
     */
    private String[] lastMessage() {
        List<String[]> sent = UnityPlayer.sentMessages();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void cameraThenCropSendsThePathOfThePictureAtTheAskedSize() throws Exception {
        // Type 0 with width 64 and height 48: after the granted permission, the two answers are
        // the shot and the crop, and the result decodes to 64x48.
        Game.startActivity(game, CLASS, "{\"type\":0,\"width\":64,\"height\":48,\"gameobject\":\"Avatar\",\"function\":\"OnImage\",\"language_permission_desc\":\"Camera?\",\"language_confirm\":\"OK\"}");
        Phone.tapDialog("positive");
        Phone.permissions(true);
        Phone.answer();
        Phone.answer();

        String[] message = lastMessage();
        assertEquals("Avatar", message[0]);
        assertEquals("OnImage", message[1]);
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Bounds only, so the size is read without decoding the pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(message[2], size);
        assertEquals(64, size.outWidth);
        assertEquals(48, size.outHeight);
        // The import screen finishes itself once it has sent the result.
        assertTrue(Phone.frontActivity().isFinishing());
    }

    @Test
    public void refusalOrBackingOutSendsAnEmptyPath() throws Exception {
        String extras = "{\"type\":0,\"gameobject\":\"Avatar\",\"function\":\"OnImage\",\"language_permission_failed\":\"No camera\",\"language_confirm\":\"OK\"}";
        Game.startActivity(game, CLASS, extras);
        Phone.tapDialog("positive");
        // A denied permission ends the flow with an empty path.
        Phone.permissions(false);
        assertEquals("", lastMessage()[2]);

        UnityPlayer.clearSentMessages();
        // The same extras with type 1 take the gallery route; answering the gallery and then
        // cancelling still yields an empty path.
        Game.startActivity(game, CLASS, extras.replace("\"type\":0", "\"type\":1"));
        Phone.answer();
        Phone.cancel();
        assertEquals("", lastMessage()[2]);
        // Exactly one message, so cancelling does not also send a second result.
        assertEquals(1, UnityPlayer.sentMessages().size());
    }

    @Test
    public void withNoCropperOnThePhoneAnEmptyPathIsSent() throws Exception {
        // With checkActivities on, starting an intent that nothing resolves fails. Only
        // ACTION_PICK on the image store is registered, so the gallery answers but no cropper
        // exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), new ResolveInfo());
        Game.startActivity(game, CLASS, "{\"type\":1,\"gameobject\":\"Avatar\",\"function\":\"OnImage\"}");
        Phone.answer();
        assertEquals("", lastMessage()[2]);
        assertTrue(Phone.frontActivity().isFinishing());
    }

    @Test
    public void withoutTheGameActivityThePictureIsUploaded() throws Exception {
        String url = UploadServer.start(0);
        try {
            // With the player gone, the url and token in the extras take the place of a game
            // object and method.
            Game.playerGone();
            Game.startActivity(game, CLASS, "{\"type\":1,\"width\":32,\"height\":32,\"url\":\"" + url + "\",\"token\":\"t-42\"}");
            Phone.answer();
            Phone.answer();
            Activity screen = Phone.frontActivity();
            // The upload runs off the main thread; up to 100 polls of 50 ms wait about five
            // seconds for the screen to finish.
            for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
                Thread.sleep(50);
            }
            // The server's record must show the token among the fields and a non-empty icon part;
            // the record is printed if the match fails.
            assertTrue(UploadServer.lastUpload(), UploadServer.lastUpload().matches("\\{.*token=t-42.*} icon=[1-9]\\d* bytes"));
            assertTrue(UploadServer.lastUpload().contains("method=uploadIcon"));
            assertNull(lastMessage());
        } finally {
            UploadServer.stop();
        }
    }
}
