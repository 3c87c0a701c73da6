/*
 * File helpers for reading assets, deleting folders, preparing cache directories, copying, and
 * saving images into the device gallery. copyFile relies on createOrExistsFile and
 * createOrExistsDir to prepare the destination. Before Android 10, saveImageToSystemAlbum copies
 * the file into DCIM and scans it; from Android 10 on, it writes through a pending MediaStore
 * entry. Streams are closed through closeIO, and most methods report failure with a return value
 * or a log entry rather than an exception.
 */
package com.obterex.sdk.tool.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.milavia.sdk.base.log.FunLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FunFileUtil {

    /**
     * 524288 bytes (512 KiB), used both as the output stream buffer and as the chunk size for each
     * read while copying.
     */
    private static final int sBufferSize = 524288;

    /**
     * 获取 Assets 文件内容
     */
    public static String getAssetsFileContent(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();
        try {
            // The stream is passed to FPIOUtil.readString. A missing asset or a read error is
            // logged and gives an empty string.
            InputStream inputStream = assetManager.open(fileName);
            return FPIOUtil.readString(inputStream);
        } catch (IOException e) {
            FunLog.w("[FileUtil|getAssetsFileContent] read file failed", e);
        }
        return "";
    }

    /**
     * 删除文件夹
     */
    public static void deleteFolder(File folder) {
        try {
            File[] files = folder.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, so
            // nothing is deleted in that case.
            if (files == null) {
                FunLog.i("[FileUtil|deleteFolder] {0} is empty", folder);
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are emptied and deleted recursively; the top one goes last.
                    deleteFolder(file);
                } else if (!file.delete()) {
                    FunLog.w("[FileUtil|deleteFolder] failed to delete file: {0}", file);
                }
            }
            // Runs after the contents are removed, because File.delete only removes an empty
            // directory; its result is not checked.
            folder.delete();
        } catch (Throwable e) {
            FunLog.w("[FileUtil|deleteFolder] delete folder failed", e);
        }
    }

    /**
     * 获取 FilesCache 文件夹缓存
     */
    public static File getFilesCacheDir(Context context, String name) {
        File file;
        // 判断 sd 卡是否存在
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // When external storage is mounted, the app-specific external directory is used; otherwise
        // the folder sits under the internal files directory.
        if (sdCardExist) {
            // getExternalFilesDir can return null, and null is then returned to the caller without
            // a directory being created.
            file = context.getExternalFilesDir(name);
        } else {
            file = new File(context.getFilesDir(), name);
        }
        if (file != null && (!file.exists() || !file.isDirectory())) {
            // 创建文件
            file.mkdirs();
        }
        return file;
    }

    /**
     * 判断文件夹是否存在，不存在则判断是否创建成功
     *
     * @param file 文件
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    public static boolean createOrExistsDir(final File file) {
        // 如果存在，是目录则返回true，是文件则返回false，不存在则返回是否创建成功
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * 判断文件是否存在，不存在则判断是否创建成功
     *
     * @param file 文件
     * @return {@code true}: 存在或创建成功<br>{@code false}: 不存在或创建失败
     */
    public static boolean createOrExistsFile(final File file) {
        if (file == null) return false;
        // 如果存在，是文件则返回true，是目录则返回false
        if (file.exists()) return file.isFile();
        // Parents are created first. A bare relative name has a null parent, so createOrExistsDir
        // returns false and no file is created.
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 复制文件
     *
     * @param srcFile  源文件
     * @param destFile 目标文件
     * @return {@code true}: 复制成功<br>{@code false}: 复制失败
     */
    public static boolean copyFile(final File srcFile, final File destFile) {
        // An existing destination is reused, and FileOutputStream truncates it, so its old bytes
        // are replaced.
        if (!createOrExistsFile(destFile)) return false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(new FileInputStream(srcFile));
            os = new BufferedOutputStream(new FileOutputStream(destFile), sBufferSize);
            byte[] data = new byte[sBufferSize];
            // Copies chunk by chunk until read returns -1 at the end of the stream.
            for (int len; (len = is.read(data)) != -1; ) {
                os.write(data, 0, len);
            }
            os.flush();
            return true;
        } catch (Exception e) {
            // Any exception, including a missing source, returns false; finally closes both
            // streams in every case.
            return false;
        } finally {
            closeIO(is, os);
        }
    }

    /**
     * 通知相册更新图片
     */
    public static void scanFileToSystemDcim(Context context, File saveFile, MediaScannerConnection.MediaScannerConnectionClient client) {
        String[] mediaFiles = new String[]{saveFile.getPath()};
        // The MIME type is always JPEG, whatever the file holds.
        String[] mimeTypes = new String[]{"image/jpeg"};
        MediaScannerConnection.scanFile(context, mediaFiles, mimeTypes, client);
    }

    /**
     * 保存图片到系统相册
     */
    public static boolean saveImageToSystemAlbum(Activity context, File saveFile) {
        // For example, package p at time 12345 ms gives the name p-12345.jpg.
        String pictureName = createPictureName(context);
        // Before Android 10, the file is copied into the public DCIM directory and then scanned so
        // the gallery lists it. Both scan callbacks are empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File picFile = new File(dir, pictureName);
            boolean copyResult = copyFile(saveFile, picFile);
            if (copyResult) {
                scanFileToSystemDcim(context, picFile, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            }
            return copyResult;
        } else {
            //保存图片到系统相册
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, pictureName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
            // The internal images collection is used when external storage is not mounted.
            Uri saveUri = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            String relativePath = Environment.DIRECTORY_DCIM;
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are written; it
            // is set back to 0 once the copy finishes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri insert = context.getContentResolver().insert(saveUri, values);
            if (insert == null) {
                return false;
            }
            // 文件流对象
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(saveFile);
                // 写入文件
                outputStream = context.getContentResolver().openOutputStream(insert);

                byte[] data = new byte[sBufferSize];
                for (int len; (len = inputStream.read(data)) != -1; ) {
                    outputStream.write(data, 0, len);
                }
                outputStream.flush();

                // 更新状态，告诉系统写入完毕
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(insert, values, null, null);
                return true;
            } catch (Exception e) {
                // If writing fails, the entry created by insert is deleted so no empty item stays
                // in the gallery.
                context.getContentResolver().delete(insert, null, null);
                return false;
            } finally {
                closeIO(inputStream, outputStream);
            }
        }
    }

    /**
     * 将 byte 数组保存到临时文件中
     */
    public static synchronized File bytesToImageFile(Context context, byte[] bytes) {
        File file = null;
        try {
            // Always writes share/1.png under the internal files directory, so each call replaces
            // the previous image. The method is synchronized so two calls cannot write that file
            // at the same time.
            String fileDir = context.getFilesDir() + "/share/";
            File dir = new File(fileDir);
            // mkdir creates only the last level, which is enough because getFilesDir already
            // exists.
            if (!dir.exists() && !dir.mkdir()) {
                return null;
            }
            String fileName = "1.png";
            file = new File(fileDir + fileName);
            // If the write fails the stream is closed and the file is still returned, possibly
            // incomplete.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes, 0, bytes.length);
                fos.flush();
            }
        } catch (Exception e) {
            // Errors are printed. The result is null only if the failure happened before the File
            // was built.
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 创建图片名称
     */
    public static String createPictureName(Context context) {
        return context.getPackageName() + "-" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * 关闭流
     *
     * @param closeables 流
     */
    public static void closeIO(Closeable... closeables) {
        // Null entries are skipped, and a close failure is logged rather than thrown.
        if (closeables == null) return;
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (IOException e) {
            FunLog.w("[FunFileUtil|closeIO]==> close stream failed", e);
        }
    }
}
