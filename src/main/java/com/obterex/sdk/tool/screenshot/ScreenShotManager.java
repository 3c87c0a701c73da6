/*
 * Detects new screenshots by watching the internal and external MediaStore image tables with
 * content observers that deliver changes on the main thread. On each change,
 * handleMediaContentChange reads the newest image row (path, date taken, width, height).
 * checkScreenShot accepts the row only if the image was taken after startListen and within ten
 * seconds, is no larger than the screen in either orientation, and has a screenshot keyword in its
 * path. checkCallback then drops paths already reported before the listener's onShot runs. One
 * instance is shared process-wide, and startListen, stopListen and the first newInstance must run
 * on the main thread.
 */
package com.obterex.sdk.tool.screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.tool.util.FPIOUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: Monitor screenshot events
 */
public class ScreenShotManager {
    /**
     * Contains a "{0}" placeholder. In FunLog.d(TAG, msg) and FunLog.w(TAG, msg) the message fills
     * it, e.g. "ScreenShotManager:Cursor no data.". The FunLog.e(String, Throwable) calls
     * concatenate and print the text without formatting.
     */
    private static final String TAG = "ScreenShotManager:{0}";
    private static final String[] MEDIA_PROJECTIONS = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
    };
    /**
     * Both query branches use this projection; devices without the width and height columns are
     * handled by the column-index check in handleMediaContentChange.
     */
    private static final String[] MEDIA_PROJECTIONS_API_16 = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
    };
    /**
     * These are matched as substrings of the lowercased image path, so the space, underscore and
     * hyphen variants are each listed.
     */
    private static final String[] SCREEN_PATHS = new String[]{
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"};

    private final Context mContext;
    private MediaContentObserver mInternalObserver;
    private MediaContentObserver mExternalObserver;
    private OnScreenShotListener mListener;
    /**
     * Measured once at construction; while it is null, checkScreenShot skips the size check.
     */
    private Point mScreenRealSize;
    /**
     * Wall-clock millis of the last startListen, reset to 0 by stopListen; images dated before it
     * are rejected.
     */
    private long mStartListenTime;
    /**
     * Paths already passed to the listener, capped at 20 by checkCallback and cleared on both
     * start and stop.
     */
    private final List<String> mHasCallbackPaths = new ArrayList<>();
    /**
     * Both observers get this handler, so onChange, and with it every query and listener call,
     * runs on the main thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private static ScreenShotManager screenShotListenManager;

    /**
     * Keeps the context from the first call, and later calls return that instance whatever context
     * they pass. Only the first call checks the thread, and off the main thread the
     * IllegalStateException reaches the caller.
     */
    public static synchronized ScreenShotManager newInstance(Context context) {
        if (null == screenShotListenManager) {
            limitInMainThread();
            screenShotListenManager = new ScreenShotManager(context);
        }
        return screenShotListenManager;
    }

    private ScreenShotManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        mContext = context;
        // The size is read only here; because checkScreenShot accepts either orientation, a later
        // rotation does not change the outcome.
        if (mScreenRealSize == null) {
            mScreenRealSize = getRealScreenSize();
        }
    }

    /**
     * turn on monitor
     */
    public void startListen() {
        try {
            limitInMainThread();
            // Clearing the paths and stamping the start time before registering means only images
            // dated after this call can be reported. Observers of an earlier start are released
            // first, so stopListen can release the ones registered here.
            mHasCallbackPaths.clear();
            mStartListenTime = System.currentTimeMillis();
            stopContentObserver();
            initContentObserver();
        } catch (Exception e) {
            // Exceptions, including the IllegalStateException from an off-main-thread call, are
            // only logged, so such a call leaves all state unchanged.
            FunLog.e(TAG + "startListen err", e);
        }
    }

    /**
     * stop monitor
     */
    public void stopListen() {
        try {
            limitInMainThread();
            stopContentObserver();
            // With the start time at 0 and no observers, nothing is reported until startListen
            // runs again.
            mStartListenTime = 0L;
            mHasCallbackPaths.clear();
        } catch (Exception e) {
            FunLog.e(TAG + "stopListen err", e);
        }
    }

    /**
     * set screen shot listener
     *
     * @param listener listener callback monitor screenshot event
     */
    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    /**
     * Process the captured screenshot events
     *
     * @param data     image path
     * @param dateTake dateTaken
     * @param width    image width
     * @param height   image height
     */
    private void handleMediaRowData(String data, long dateTake, int width, int height) {
        try {
            if (checkScreenShot(data, dateTake, width, height)) {
                FunLog.d(TAG, "ScreenShotHelper: 路径 = " + data + "; " +
                        "大小 = " + width + " * " + height + "; " +
                        "时间 = " + dateTake);
                // The path is checked and recorded only when a listener is set, so repeated change
                // notifications for the same file report it once.
                if (mListener != null && !checkCallback(data)) {
                    mListener.onShot(data);
                }
            } else {
                FunLog.w(TAG, "Media content changed, but not screenshot: " +
                        "path = " + data + "; " +
                        "size = " + width + " * " + height + "; " +
                        "date = " + dateTake);
            }


        } catch (Throwable e) {
            FunLog.e(TAG + "handleMediaRowData err", e);
        }
    }

    /**
     * Judging from the path or size (when there is a width and height parameter)
     * whether it is a screenshot:
     * 1、比较宽高
     * 2、比较路径
     *
     * @param data     image path
     * @param dateTake time
     * @param width    image width
     * @param height   image height
     * @return whether the image is a screenshot
     */
    private boolean checkScreenShot(String data, long dateTake, int width, int height) {
        try {
            // DATE_TAKEN is in epoch millis. Example: listening starts at 1000000 and it is now
            // 1012000. An image dated 999000 predates the start, and one dated 1001000 is 11000 ms
            // old; only dates of 1002000 or later pass.
            if (dateTake < mStartListenTime || System.currentTimeMillis() - dateTake > 10 * 1000) {
                return false;
            }
            // Example on a 1080 x 2400 screen: a 2400 x 1080 landscape capture passes the swapped
            // comparison, while 1440 x 2400 fails both and is rejected.
            if (mScreenRealSize != null) {
                if (!((width <= mScreenRealSize.x && height <= mScreenRealSize.y)
                        || (width <= mScreenRealSize.y && height <= mScreenRealSize.x))) {
                    return false;
                }
            }
            if (TextUtils.isEmpty(data)) {
                return false;
            }

            // Lowercasing lets a path such as "/Pictures/Screenshots/Screenshot_1.png" match
            // "screenshot"; a path without any keyword falls through to false.
            data = data.toLowerCase();
            for (String keyword : SCREEN_PATHS) {
                if (data.contains(keyword)) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // An error while checking counts as not a screenshot.
            FunLog.e(TAG + "checkScreenShot err", e);
        }
        return false;
    }

    /**
     * Determine whether the screen has been processed
     *
     * @param path imagePath
     * @return whether the path was already handled
     */
    private boolean checkCallback(String path) {
        if (mHasCallbackPaths.contains(path)) {
            return true;
        }
        // Keep the list of handled paths bounded
        if (mHasCallbackPaths.size() >= 20) {
            mHasCallbackPaths.subList(0, 5).clear();
        }
        mHasCallbackPaths.add(path);
        return false;
    }


    /**
     * 获取屏幕的真实尺寸
     */
    private Point getRealScreenSize() {
        Point size = null;
        try {
            size = new Point();
            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // Android 11 and later use the current window bounds; earlier versions read the
            // display's real size, without subtracting system decorations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
                size.set(bounds.width(), bounds.height());
            } else {
                windowManager.getDefaultDisplay().getRealSize(size);
            }
        } catch (Throwable e) {
            FunLog.e(TAG + "getRealScreenSize err", e);
        }
        return size;
    }

    /**
     * Throws if not called on the main thread
     */
    private static void limitInMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodMsg = null;
            if (stackTrace != null && stackTrace.length >= 4) {
                // The fourth stack frame is named in the message to point at a method on the
                // calling path; with a shorter trace the message ends in "null".
                methodMsg = stackTrace[3].toString();
            }
            throw new IllegalStateException("Call the method must be in main thread: " + methodMsg);
        }
    }

    /**
     * Start to monitor the contents provider
     */
    private void initContentObserver() {
        try {
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mUiHandler);
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mUiHandler);
            // Before Android 10 only the table URIs themselves notify. From 10 on,
            // notifyForDescendants is true, so changes reported on item URIs below each table also
            // trigger onChange.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        false, mInternalObserver);
                mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        false, mExternalObserver);
            } else {
                mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        true, mInternalObserver);
                mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        true, mExternalObserver);
            }
        } catch (Throwable e) {
            FunLog.e(TAG + "initContentObserver err", e);
        }
    }

    /**
     * stop monitor contents provider
     */
    private void stopContentObserver() {
        if (mInternalObserver != null) {
            try {
                mContext.getContentResolver().unregisterContentObserver(mInternalObserver);
            } catch (Exception e) {
                FunLog.e(TAG + "stopContentObserver mInternalObserver", e);
            }
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            try {
                mContext.getContentResolver().unregisterContentObserver(mExternalObserver);
            } catch (Exception e) {
                FunLog.e(TAG + "stopContentObserver mExternalObserver", e);
            }
            mExternalObserver = null;
        }
    }

    /**
     * callback handler
     */
    private void handleMediaContentChange(Uri contentUri) {
        // Only the newest row by DATE_ADDED is queried, so a burst of inserts is judged by
        // whichever image is latest at query time. Android 10 and later pass the sort and the
        // limit of one as ContentResolver query arguments; earlier versions put "desc limit 1"
        // into the sort-order string.
        Cursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, null);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, null);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.ImageColumns.DATE_ADDED});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = mContext.getContentResolver().query(contentUri, MEDIA_PROJECTIONS_API_16, queryArgs, null);
            } else {
                cursor = mContext.getContentResolver().query(contentUri, MEDIA_PROJECTIONS_API_16, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1");
            }
            // A null cursor or an empty result ends the handling with only a log line.
            if (cursor == null) {
                FunLog.e(TAG, "Deviant logic.");
                return;
            }
            if (!cursor.moveToFirst()) {
                FunLog.d(TAG, "Cursor no data.");
                return;
            }
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
            String data = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);
            int width = 0, height = 0;
            // getColumnIndex returns -1 for a column the provider did not return; in that case the
            // size is read from the file header instead.
            if (widthIndex >= 0 && heightIndex >= 0) {
                width = cursor.getInt(widthIndex);
                height = cursor.getInt(heightIndex);
            } else {
                // Some Android system versions do not contain the width and height columns,
                // and manually calculate the width and height of the picture
                Point size = getImageSize(data);
                width = size.x;
                height = size.y;
            }
            handleMediaRowData(data, dateTaken, width, height);
        } catch (Throwable e) {
            FunLog.e(TAG + "handleMediaContentChange err", e);
        } finally {
            // The finally block closes the cursor on every path, including the early returns
            // above.
            FPIOUtil.close(cursor);
        }
    }

    private Point getImageSize(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes BitmapFactory read only the dimensions, without allocating
        // pixels. When the file cannot be decoded, the out fields hold -1, giving a Point of -1 x
        // -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * screenshot callback
     */
    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    /**
     * listen content provider
     */
    private class MediaContentObserver extends ContentObserver {
        private final Uri mContentUri;

        public MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // selfChange is ignored; each notification from either table leads to a fresh query of
            // that observer's own URI.
            handleMediaContentChange(mContentUri);
        }
    }
}
