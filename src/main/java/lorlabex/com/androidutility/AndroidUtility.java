/*
 * Rebuilds a file from APK assets by copying either one whole asset or its split parts (path.sub0,
 * path.sub1, ...) byte for byte, in order, into a destination path. No decompression happens.
 * UnzipAssets clamps the buffer and delegates to UnzipAssetsFromApk. That method resolves the
 * parts through GetAllSubFilePath and writes a static progress value that GetUnZipProgress_01
 * reads back. A separate helper reports whether the window has a display cutout.
 */
package lorlabex.com.androidutility;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@Keep
public class AndroidUtility {

    public static String LOG_TAG = "AndroidUtility";
    /**
     * Floor for the copy buffer: 1024 * 100 = 102400 bytes.
     */
    private static int MinimumBufferSize = 1024 * 100 * 1;
    /**
     * Copy progress from 0 to 1. It is one static value shared by all calls, so it reflects
     * whichever copy last updated it.
     */
    private static float UnzipProgress_01 = 0.0f;

    public static boolean UnzipAssets(Activity context, String srcAssetPath, String dstPath, int bufSize) {
        Log.d(LOG_TAG, "UnzipAssets BEGIN " + srcAssetPath + " -> " + dstPath);

        // Any request up to the floor, including zero or negative sizes, is raised to it. For
        // example, 4096 becomes 102400, while 200000 is kept.
        if (bufSize <= MinimumBufferSize)
            bufSize = MinimumBufferSize;

        if (UnzipAssetsFromApk(context, srcAssetPath, dstPath, bufSize) == true) {
            return true;
        }

        return false;
    }

    public static boolean IsZipAssetExistInApk(Activity context, String filePath) {
        return IsAssetExistInApk(context, filePath, true);
    }

    /**
     * The context is unused; this returns 0 before any copy has run and otherwise the last value
     * stored.
     */
    public static float GetUnZipProgress_01(Activity context) {
        return UnzipProgress_01;
    }

    /**
     * With IsZip set, the asset counts as present if either the whole file or at least a .sub0
     * part exists. Without it, only the exact name is tried.
     */
    public static boolean IsAssetExistInApk(Activity context, String filepath, boolean IsZip) {
        if (IsZip) {
            List<String> filelist = GetAllSubFilePath(context, filepath);
            if (filelist.size() <= 0) {
                return false;
            }
            return true;
        } else {
            Log.d(LOG_TAG, "IsAssetExistInApk: " + filepath);
            InputStream is = null;
            boolean result = false;
            // Opening the stream is the existence test: a missing asset throws, and the catch
            // turns that into false.
            try {
                is = context.getAssets().open(filepath);
                if (is != null) {
                    result = true;
                    try {
                        is.close();
                    } catch (Exception e) {
                        // a failed close still means the asset exists
                    }
                }
            } catch (Exception e) {
                result = false;
            }

            Log.d(LOG_TAG, "IsAssetExistInApk Return " + result);
            return result;
        }
    }

    /**
     * Returns the whole asset alone if it exists; otherwise it returns consecutive parts from
     * .sub0 up to the first missing index, or an empty list. For example, with a.sub0, a.sub1 and
     * a.sub3 present, the result is [a.sub0, a.sub1], and a.sub3 is never reached.
     */
    private static List<String> GetAllSubFilePath(Activity context, String filePath) {
        List<String> filelst = new ArrayList<String>();
        try {
            AssetManager assetManager = context.getAssets();
            // a whole asset wins; otherwise collect the split parts name.sub0, name.sub1, ...
            boolean isExist = IsAssetExistInApk(context, filePath, false);
            if (!isExist) {
                int curIndex = 0;
                while (true) {
                    String fileName = filePath + ".sub" + curIndex;
                    isExist = IsAssetExistInApk(context, fileName, false);
                    if (isExist == false) {
                        break;
                    }
                    filelst.add(fileName);
                    curIndex++;
                }
            } else {
                filelst.add(filePath);
            }
        } catch (Exception e) {

            Log.e(LOG_TAG, "GetAllSubFilePath Exception :" + e.getMessage());
        }
        return filelst;
    }

    /**
     * Skips updates when there are no parts; UnzipAssetsFromApk already returns before this on an
     * empty list.
     */
    private static void SetUnzipProgress(int globalCount, float progress) {
        if (globalCount > 0) {
            UnzipProgress_01 = progress;
        }
    }

    /**
     * Returns false if no parts are found or any I/O step throws; otherwise the destination holds
     * the parts concatenated in list order.
     */
    public static boolean UnzipAssetsFromApk(Activity context, String filePath, String dstPath, int bufSize) {
        Log.d(LOG_TAG, "UnzipAssetsFromApk: " + filePath + " -> " + dstPath);
        final File destinationFile = new File(dstPath);
        FileOutputStream dest = null;
        InputStream inputStream = null;
        try {
            List<String> filelist = GetAllSubFilePath(context, filePath);
            if (filelist.size() <= 0) {
                Log.d(LOG_TAG, "Can not find in apk: " + filePath);
                return false;
            }

            // 直接写拼接后的目标文件，不用临时文件

            File appdirFile = new File(destinationFile.getParent());
            if (!appdirFile.exists()) {
                // The mkdirs result is not checked; if the directory is still missing, the
                // FileOutputStream constructor throws into the catch below.
                appdirFile.mkdirs();
            }
            // Opening the stream this way truncates any existing file at dstPath, so earlier
            // contents are lost even if the copy later fails.
            dest = new FileOutputStream(destinationFile);

            AssetManager assetManager = context.getAssets();

            int globalCount = filelist.size();
            SetUnzipProgress(globalCount, 0.0f);

            int curIndex = 0;
            int count;
            // One buffer of bufSize bytes is reused across all parts.
            byte[] data = new byte[bufSize];
            while (curIndex < filelist.size()) {
                inputStream = assetManager.open(filelist.get(curIndex));
                // Writes only the count bytes actually read, since the final read of a part
                // usually fills less than the whole buffer.
                while ((count = inputStream.read(data)) != -1) {
                    dest.write(data, 0, count);
                }

                // Progress is set after each part to the share copied so far, e.g. with 4 parts:
                // 0.25, 0.5, 0.75, 1.
                SetUnzipProgress(globalCount, (curIndex + 1) / (float) globalCount);
                curIndex++;

                // Each part is closed before the next is opened. If a read fails first, the catch
                // closes the stream still held here.
                inputStream.close();
            }

            // Sets progress to 1 again even though the last part already stored 1.
            SetUnzipProgress(globalCount, 1.f);
            dest.flush();
            dest.close();
            Log.d(LOG_TAG, "UnzipAssetsFromApk Success:" + filePath);
        } catch (Exception e) {
            Log.d(LOG_TAG, "end with exception");
            // Closes the streams and deletes the partial output so a failed copy never leaves a
            // truncated file behind.
            try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) { }
            try { if (dest != null) dest.close(); } catch (Exception ignored) { }
            destinationFile.delete();
            Log.w(LOG_TAG, "UnzipAssetsFromApk Failed: " + filePath + "  Exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true only on API 28 or later, when the decor view's root insets report a cutout with
     * at least one bounding rect.
     */
    public static boolean ScreenCutoutExist(Activity activity) {
        boolean flag = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                View decorView = activity.getWindow().getDecorView();
                // getRootWindowInsets returns null when the view is not attached to a window. The
                // dereference below then throws, which the catch turns into false.
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (null != displayCutout) {
                    List<Rect> boundRects = displayCutout.getBoundingRects();
                    if (boundRects != null && boundRects.size() > 0) {
                        flag = true;
                        Log.d(LOG_TAG, "screenCutoutExist return True");
                        return flag;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "screenCutoutExist Exception:" + e.getMessage());
        }
        Log.d(LOG_TAG, "screenCutoutExist return False");
        return flag;
    }
}
