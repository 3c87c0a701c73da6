/*
 * Static entry points for choosing an image from the device, taking a photo, and saving an image
 * to the system album. selectPicture and camera register a one-shot file callback with
 * PictureActivity under a fixed key, then start that activity with the source type and output
 * size. Each callback turns the returned File into its absolute path and unregisters itself on
 * either outcome. savePicture works on a background thread and asks for storage permission before
 * saving. getCacheDir lazily creates the shared scratch folder that PictureActivity writes into,
 * emptying it the first time.
 */
package com.obterex.sdk.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obterex.sdk.tool.activity.PictureActivity;
import com.obterex.sdk.tool.callback.Callback;
import com.obterex.sdk.tool.callback.PermissionCallback;
import com.obterex.sdk.tool.thread.ThreadUtil;
import com.obterex.sdk.tool.util.FunFileUtil;
import com.obterex.sdk.tool.util.FunJson;
import com.obterex.sdk.tool.util.PermissionUtils;

import java.io.File;

import org.json.JSONObject;

public class FPPictureSelector {
    public static final String TAG = "=tool=  PictureSelector ";
    /**
     * Set once per process by getCacheDir; until then it is null, which makes clearCache do
     * nothing.
     */
    private static File cacheDir;
    
    public static void selectPicture(Activity activity, int width, int height, final Callback<String> callback) {
        if (activity == null || callback == null) {
            return;
        }
        // 确保cacheDir存在
        getCacheDir(activity);
        // PictureActivity sends each result to every registered callback, so each callback removes
        // its own key after firing; otherwise it would also be called for a later request.
        PictureActivity.registerSelectCallback("select_picture", new Callback<File>() {
            @Override
            public void callback(File file) {
                callback.callback(file.getAbsolutePath());
                PictureActivity.unregisterCallback("select_picture");
            }
            
            @Override
            public void onFail(int code, String message) {
                callback.onFail(code, message);
                PictureActivity.unregisterCallback("select_picture");
            }
        });
        
        Intent intent = new Intent(activity, PictureActivity.class);
        intent.putExtra(PictureActivity.IMAGE_FROM_TYPE, PictureActivity.PICK_IMAGE);
        // A width or height of 0 makes PictureActivity return the copied image without cropping;
        // otherwise both values set the crop aspect ratio and output size.
        intent.putExtra(PictureActivity.OUTPUT_WIDTH, width);
        intent.putExtra(PictureActivity.OUTPUT_HEIGHT, height);
        activity.startActivity(intent);
    }
    
    public static void camera(Activity activity, int width, int height, final Callback<String> callback) {
        if (activity == null || callback == null) {
            return;
        }
        // 确保cacheDir存在
        getCacheDir(activity);
        PictureActivity.registerSelectCallback("camera_picture", new Callback<File>() {
            @Override
            public void callback(File file) {
                callback.callback(file.getAbsolutePath());
                PictureActivity.unregisterCallback("camera_picture");
            }
            
            @Override
            public void onFail(int code, String message) {
                callback.onFail(code, message);
                PictureActivity.unregisterCallback("camera_picture");
            }
        });
        
        Intent intent = new Intent(activity, PictureActivity.class);
        intent.putExtra(PictureActivity.IMAGE_FROM_TYPE, PictureActivity.TAKE_PICTURE);
        intent.putExtra(PictureActivity.OUTPUT_WIDTH, width);
        intent.putExtra(PictureActivity.OUTPUT_HEIGHT, height);
        activity.startActivity(intent);
    }
    
    public static void savePicture(Activity activity, String locPath, byte[] imageData, int quality,
                                   final Callback<String> callback) {
        // The file is resolved on a worker thread. Non-empty imageData is written out through
        // FunFileUtil; otherwise locPath is used. With both missing, imageFile stays null.
        ThreadUtil.exec(() -> {
            File imageFile;
            if (imageData == null || imageData.length == 0) {
                if (!TextUtils.isEmpty(locPath)) {
                    imageFile = new File(locPath);
                } else {
                    imageFile = null;
                }
            } else {
                imageFile = FunFileUtil.bytesToImageFile(activity, imageData);
            }
            // 保存文件到相册
            PermissionUtils.checkOrRequestPermissions(activity,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionCallback() {
                        @Override
                        public void onResult(int code, String desc) {
                            // Code 0 means every permission was granted, matching
                            // PermissionAcitivity; the album save then runs on the UI thread.
                            // Example: empty imageData and an empty locPath leave imageFile null,
                            // so a granted request ends in onFail(0, "param error!").
                            if (code == 0) {
                                activity.runOnUiThread(() -> {
                                    if (imageFile != null) {
                                        if (FunFileUtil.saveImageToSystemAlbum(activity, imageFile)) {
                                            // The success result is JSON text carrying code 1 and
                                            // message "save success"; every failure path uses
                                            // onFail with code 0.
                                            JSONObject json = FunJson.put(null, "code", 1);
                                            FunJson.put(json, "message", "save success");
                                            callback.callback(json.toString());
                                        } else {
                                            callback.onFail(0, "save picture fail!");
                                        }
                                    } else {
                                        callback.onFail(0, "param error!");
                                    }
                                });
                            } else {
                                callback.onFail(0, "no permission");
                            }
                        }
                    });
        });
    }
    
    /**
     * Synchronized so that concurrent first calls create the folder only once. The first call also
     * empties it, deleting files left from an earlier process run.
     */
    public static synchronized File getCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        if (cacheDir == null) {
            // 创建缓存目录
            cacheDir = FunFileUtil.getFilesCacheDir(context, "tmp_picture");
            clearCache();
        }
        return cacheDir;
    }
    
    /**
     * Deletes the whole folder and recreates it empty. Any exception is swallowed, so callers get
     * no signal on failure.
     */
    public static void clearCache() {
        if (cacheDir == null) {
            return;
        }
        try {
            FunFileUtil.deleteFolder(cacheDir);
            cacheDir.mkdirs();
        } catch (Exception e) {
            // ignore
        }
    }
}
