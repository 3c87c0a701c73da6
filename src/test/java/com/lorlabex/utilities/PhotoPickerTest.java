/*
 * Opens the album through PhotoHelper.Config, answers the picker and any crop screen, and checks
 * the file list handed to the callback. The cases are several images, one image cropped to the
 * asked size and format, and an empty list when the user backs out. Results arrive through posts
 * to the UI thread, so the helpers idle the main looper in short sleeps until the callback fires
 * or about two seconds pass. PhotoHelper.checkPicMime is checked the same way, on the cropped file
 * and on a missing one.
 */
package com.lorlabex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;

import androidx.core.content.FileProvider;

import com.lorlabex.start.Phone;
import com.lorlabex.tools.photo_picker.PhotoHelper;
import com.lorlabex.ww2.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** PhotoHelper.openAlbum: the picked (and cropped) files reach the callback. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    private Activity game;
    private final List<List<PhotoHelper.MediaInfo>> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's folders for the process; every test has new ones
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection empties it and the fresh activity gets new
        // FileProvider folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Lets the picker's background work and its UI posts finish. */
    private void settle(int expectedResults) throws InterruptedException {
        // At most 200 rounds of 10 ms, about two seconds, ending early once the expected number of
        // results has arrived; a timeout is caught by the assertions that follow.
        for (int i = 0; i < 200 && results.size() < expectedResults; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private void open(PhotoHelper.Config config) throws Exception {
        // Each list the callback delivers is stored in order, so results.get(0) is the first.
        config.openAlbum(game, results::add);
        // Polls while Phone.front() begins with "no ", for up to 200 rounds of 10 ms, so answers
        // are not given before the album screen is in front.
        for (int i = 0; i < 200 && Phone.front().startsWith("no "); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void picksSeveralImages() throws Exception {
        // ofImage(3) allows three images, and one answer returns all three.
        open(new PhotoHelper.Config().ofImage(3));
        Phone.answer();
        settle(1);

        List<PhotoHelper.MediaInfo> picked = results.get(0);
        assertEquals(3, picked.size());
        for (PhotoHelper.MediaInfo info : picked) {
            assertTrue(info.fileValid());
            // The size recorded for each pick must equal the length of the file on disk.
            assertEquals(info.size, info.file.length());
        }
        assertTrue(Phone.frontActivity().isFinishing());
    }

    @Test
    public void cropsOneImageToTheSizeAndFormat() throws Exception {
        // One image, cropped to 100x80 as png: the first answer picks the image and the second
        // answers the crop.
        open(new PhotoHelper.Config().ofImage(1).crop(100, 80).cropOutFormat("png"));
        Phone.answer();
        Phone.answer();
        settle(1);

        File file = results.get(0).get(0).file;
        // The cropped file carries _crop and the chosen extension; its name is shown if the check
        // fails.
        assertTrue(file.getName(), file.getName().endsWith("_crop.png"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        assertEquals(100, size.outWidth);
        assertEquals(80, size.outHeight);

        List<String> mimes = new ArrayList<>();
        // checkPicMime reports through its callback later, so the loop waits for both: PNG for the
        // real file and an empty string for the missing one.
        PhotoHelper.checkPicMime(file.getPath(), mimes::add);
        PhotoHelper.checkPicMime(new File(file.getParent(), "none.png").getPath(), mimes::add);
        for (int i = 0; i < 200 && mimes.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(mimes.contains("PNG"));
        assertTrue(mimes.contains(""));
    }

    @Test
    public void backingOutGivesAnEmptyList() throws Exception {
        open(new PhotoHelper.Config().ofImage(1).crop(64, 64));
        // Cancelling before any pick still calls back, with an empty list.
        Phone.cancel();
        settle(1);
        assertEquals(0, results.get(0).size());
    }
}
