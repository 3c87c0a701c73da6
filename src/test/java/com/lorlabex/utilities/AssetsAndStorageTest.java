/*
 * Drives the game's activity under Robolectric and checks the asset and storage helpers against
 * files packed in the test assets. It covers a zip stored as split parts and joined back into one
 * file, plain assets copied out, expansion-file entries looked up by version, a download that
 * fails twice, and file-system sizes read through reflection. Each test builds a fresh activity in
 * setUp and writes under an "out" folder in its files directory. Expected bytes for copied assets
 * are read straight from the asset manager, so the comparisons follow the packed data rather than
 * literals.
 */
package com.lorlabex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorlabex.io.IOUtils;
import com.lorlabex.start.Phone;
import com.lorlabex.tools.DownloadHelper;
import com.lorlabex.ww2.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import lorlabex.com.androidutility.AndroidUtility;

/** AndroidUtility, IOUtils and KGAssetBundleJavaUtils as the game calls them with its activity; the tools' DownloadHelper. */
@RunWith(RobolectricTestRunner.class)
public class AssetsAndStorageTest {

    private Activity game;
    private File out;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it serves as a Context
        // with assets and a files directory.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Only the path is built and no test creates the folder, so the copying helpers must make
        // any missing parent folders themselves.
        out = new File(game.getFilesDir(), "out");
    }

    /**
     * Reads a whole asset into memory as the reference that a copied file must match byte for
     * byte.
     */
    private byte[] asset(String path) throws Exception {
        try (InputStream in = game.getAssets().open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    @Test
    public void splitAssetIsJoinedIntoOneZip() throws Exception {
        File zip = new File(out, "bundle.zip");
        // The archive is packed only as the parts bundle.zip.sub0 to sub2, yet the zip check
        // reports it present.
        assertTrue(AndroidUtility.IsZipAssetExistInApk(game, "utility/bundle.zip"));
        assertTrue(AndroidUtility.UnzipAssets(game, "utility/bundle.zip", zip.getPath(), 0));

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // The three parts concatenated in order, sub0 then sub1 then sub2, give the expected zip;
        // another count or order would not match.
        for (int i = 0; i < 3; i++) {
            joined.write(asset("utility/bundle.zip.sub" + i));
        }
        assertArrayEquals(joined.toByteArray(), Files.readAllBytes(zip.toPath()));
        // Opening the joined file as a ZipFile shows the concatenation is a readable archive, not
        // just equal bytes.
        try (ZipFile file = new ZipFile(zip)) {
            assertTrue(new String(file.getInputStream(file.getEntry("bundle.txt")).readAllBytes()).startsWith("line 1 "));
        }
        // Once the unzip has finished, the progress read for this activity is exactly 1, with zero
        // tolerance.
        assertEquals(1f, AndroidUtility.GetUnZipProgress_01(game), 0f);
    }

    @Test
    public void wholeAndMissingAssets() throws Exception {
        assertTrue(AndroidUtility.IsAssetExistInApk(game, "utility/whole.txt", false));
        // With the flag false only the exact name counts, so the split zip, which exists only as
        // parts, is not found here.
        assertFalse(AndroidUtility.IsAssetExistInApk(game, "utility/bundle.zip", false));
        assertFalse(AndroidUtility.IsZipAssetExistInApk(game, "utility/missing.zip"));

        File copy = new File(out, "whole.txt");
        assertTrue(AndroidUtility.UnzipAssetsFromApk(game, "utility/whole.txt", copy.getPath(), 4096));
        assertArrayEquals(asset("utility/whole.txt"), Files.readAllBytes(copy.toPath()));
        File none = new File(out, "none.zip");
        // A missing source must fail without leaving an output file behind.
        assertFalse(AndroidUtility.UnzipAssets(game, "utility/missing.zip", none.getPath(), 0));
        assertFalse(none.exists());
        // The test screen has no display cutout, so this reports false.
        assertFalse(AndroidUtility.ScreenCutoutExist(game));
    }

    @Test
    public void ioUtilsListsAndCopiesAssets() throws Exception {
        // Listing descends into subfolders and returns full asset paths for files only, in this
        // order.
        assertEquals(Arrays.asList("utility/dir/a.txt", "utility/dir/sub/b.txt"), IOUtils.GetAllFilesInApk(game, "utility/dir"));
        assertTrue(IOUtils.AssetExist(game, "utility/whole.txt"));
        assertFalse(IOUtils.AssetExist(game, "utility/none.txt"));

        File copy = new File(out, "io/whole.txt");
        // A plain text asset goes through this call and comes out unchanged.
        assertTrue(IOUtils.UnzipAssets(game, "utility/whole.txt", copy.getPath()));
        assertArrayEquals(asset("utility/whole.txt"), Files.readAllBytes(copy.toPath()));
        assertFalse(IOUtils.UnzipAssets(game, "utility/none.txt", new File(out, "io/none.txt").getPath()));
    }

    @Test
    public void obbEntriesComeFromTheExpansionFilesWithThePatchFirst() throws Exception {
        // Before any expansion files are on the phone, a lookup for main version 7 fails.
        assertFalse(IOUtils.AssetExistInOBB(game, 7, 0, "data/level1.txt"));
        Phone.obb(7, 2);

        assertTrue(IOUtils.AssetExistInOBB(game, 7, 2, "data/level1.txt"));
        assertFalse(IOUtils.AssetExistInOBB(game, 7, 2, "data/level9.txt"));
        // A different main version finds nothing, even though the entry exists for version 7.
        assertFalse(IOUtils.AssetExistInOBB(game, 8, 0, "data/level1.txt"));

        File shared = new File(out, "obb/shared.txt");
        // Both expansion files hold data/shared.txt: with patch version 2 the patch copy is
        // written, with patch version 0 the main copy is.
        assertTrue(IOUtils.UnzipOBBAssets(game, 7, 2, "data/shared.txt", shared.getPath()));
        assertEquals("shared from patch\n", new String(Files.readAllBytes(shared.toPath())));
        assertTrue(IOUtils.UnzipOBBAssets(game, 7, 0, "data/shared.txt", shared.getPath()));
        assertEquals("shared from main\n", new String(Files.readAllBytes(shared.toPath())));
        // An entry absent from both files fails.
        assertFalse(IOUtils.UnzipOBBAssets(game, 7, 2, "data/level9.txt", new File(out, "obb/none.txt").getPath()));
    }

    @Test
    public void failedDownloadLeavesNoFileForTheNextStart() throws Exception {
        File image = new File(out, "dl/image.png");
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // Two runs target the same output, so the second must also fail, showing the first left no
        // partial file that could pass as a finished download.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // Nothing is expected to listen on port 1 of the loopback address, so the request
            // fails. The listener may run off the test thread, hence the thread-safe list and the
            // latch.
            new DownloadHelper().url("http://127.0.0.1:1/image.png").output(image)
                    .doneListener((ok, file) -> { results.add(ok); done.countDown(); }).start();
            // await returns false after ten seconds without a callback, which fails the test
            // instead of hanging it.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
        assertEquals(List.of(false, false), results);
        assertFalse(image.exists());
    }

    /** KGAssetBundleJavaUtils is in the default package: called by name, as Unity does. */
    private static long fsSize(String method, String path) throws Exception {
        // The method is static and takes one String, so invoke gets a null target; the returned
        // Long is unboxed by the cast.
        return (long) Class.forName("KGAssetBundleJavaUtils").getMethod(method, String.class).invoke(null, path);
    }

    @Test
    public void fileSystemSizes() throws Exception {
        String path = game.getFilesDir().getPath();
        // With 1000 and 250 given here, the sizes come back in bytes: 250 * 1024 * 1024 =
        // 262144000 available and 1048576000 total.
        Phone.storage(path, 1000, 250);
        assertEquals(250L * 1024 * 1024, fsSize("getFsAvailableSize", path));
        assertEquals(1000L * 1024 * 1024, fsSize("getFsTotalSize", path));
        // An empty or null path gives -1 rather than an exception.
        assertEquals(-1L, fsSize("getFsAvailableSize", ""));
        assertEquals(-1L, fsSize("getFsTotalSize", null));
    }
}
