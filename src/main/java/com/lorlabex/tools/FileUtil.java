package com.lorlabex.tools;

import android.content.Context;
import android.net.Uri;

import com.lorlabex.tools.support.KGFileProvider;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the tools module: the app's cache folders, creating and deleting files and
 * folders, and content URIs for the SDK's file provider.
 */
public final class FileUtil {

    private static final String TAG = "[sdk-log-tools]";

    private FileUtil() {
    }

    /**
     * The folder name in the app's external cache, or in its internal cache when there is no
     * external one. The folder is not created here.
     */
    public static File getAppCacheDir(Context context, String name) {
        File cache = context.getExternalCacheDir();
        if (cache == null) {
            cache = context.getCacheDir();
        }
        return new File(cache, name);
    }

    public static boolean isExistsFile(File file) {
        return file != null && file.exists() && file.isFile();
    }

    /**
     * Makes the folder (and its parents) unless it is already there.
     */
    public static boolean createFolder(File folder) {
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Makes the file, with its parent folders, unless it is already there.
     */
    public static boolean createFile(File file) {
        if (isExistsFile(file)) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            createFolder(parent);
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            KGLog.w(TAG, "[FileUtil|createFile]==> create failed: " + file, e);
            return false;
        }
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            KGLog.w(TAG, "[FileUtil|delete]==> delete failed: " + file);
        }
    }

    /**
     * A content URI for the file from the SDK's file provider, which the manifest declares with
     * the authority {@code <package>.kg.tools.fileprovider}.
     */
    public static Uri getUriForFile(Context context, File file) {
        return KGFileProvider.getUriForFile(context, context.getPackageName() + ".kg.tools.fileprovider", file);
    }
}
