/*
 * Headless screen that obtains one image file, either from the document picker or the camera,
 * optionally crops it with the system crop action, and hands the result to every callback in the
 * static CALLBACKS map. onCreate reads the source type and output size, picks the scratch file
 * cropImage in FPPictureSelector's cache folder, shows placeholder text, registers four result
 * launchers and starts the chosen source. Picked images are copied into cropImage, and the camera
 * writes its photo there. Results end in callback(), which finishes the activity and delivers
 * either the file or a negative error code.
 */
package com.obterex.sdk.tool.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.obterex.sdk.tool.FPPictureSelector;
import com.obterex.sdk.tool.R;
import com.obterex.sdk.tool.callback.Callback;
import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.tool.provider.FPFileProvider;
import com.obterex.sdk.tool.thread.ThreadUtil;
import com.obterex.sdk.tool.util.FPIOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class PictureActivity extends AppCompatActivity {
    public static final String IMAGE_FROM_TYPE = "image_from_type";
    public static final int PICK_IMAGE = 0;
    public static final int TAKE_PICTURE = 1;
    public static final String OUTPUT_WIDTH = "output_width";
    public static final String OUTPUT_HEIGHT = "output_height";
    /**
     * Shared by every instance and keyed by caller name. register and unregister post their change
     * through ThreadUtil.runOnUiAfter instead of applying it immediately.
     */
    private static final Map<String, Callback<File>> CALLBACKS = new ConcurrentHashMap<>();
    private int mImageFromType = PICK_IMAGE;
    /**
     * Defaults only. onCreate replaces both with the intent extras, which fall back to 0 and so
     * disable cropping when absent.
     */
    private int mOutputWidth = 128;
    private int mOutputHeight = 128;
    /**
     * One file serves as copy target, camera output and crop target, so each step reads the
     * previous step's result from the same path.
     */
    private File cropImage;
    
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private ActivityResultLauncher<String[]> selectPictureLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    /**
     * All four launchers are created by registerActivityResult during onCreate.
     */
    private ActivityResultLauncher<Uri> cropImageLauncher;
    private AlertDialog mPermissionDialog;
    
    /**
     * Ignores an empty key or a null callback. A second registration under the same key replaces
     * the first.
     */
    public static void registerSelectCallback(String function, Callback<File> callback) {
        if (TextUtils.isEmpty(function) || callback == null) {
            return;
        }
        ThreadUtil.runOnUiAfter(() -> {
            CALLBACKS.put(function, callback);
        });
    }
    
    public static void unregisterCallback(String function) {
        if (TextUtils.isEmpty(function)) {
            return;
        }
        ThreadUtil.runOnUiAfter(() -> {
            CALLBACKS.remove(function);
        });
    }
    
    private static final String SAVE_CROP_FILE = "SAVE_CROP_FILE";
    private static final String SAVE_ASKING = "SAVE_ASKING";
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        FunLog.w("=tool=  PictureSelector ", "[PictureActivity|onSaveInstanceState]==> recreate after low memory killed");
        // The path is kept so that a recreated instance looks for the camera or crop output in the
        // same file its predecessor handed out.
        outState.putString(SAVE_CROP_FILE, cropImage.getAbsolutePath());
        // Records whether the permission dialog was open, so onCreate knows to ask again after
        // recreation.
        outState.putBoolean(SAVE_ASKING, mPermissionDialog != null && mPermissionDialog.isShowing());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FunLog.i("PictureActivity onCreate" + hashCode());
        Intent intent = getIntent();
        if (intent == null) {
            callback(-1, "data is empty", null);
            return;
        }
        // A missing type extra gives 0, which is PICK_IMAGE.
        mImageFromType = intent.getIntExtra(IMAGE_FROM_TYPE, 0);
        mOutputWidth = intent.getIntExtra(OUTPUT_WIDTH, 0);
        mOutputHeight = intent.getIntExtra(OUTPUT_HEIGHT, 0);
        
        if (savedInstanceState != null) {
            FunLog.w("=tool=  PictureSelector ", "[PictureActivity|onCreate]==> recreate after low memory killed");
            File tempDir = FPPictureSelector.getCacheDir(this);
            File tempFile = new File(tempDir, System.currentTimeMillis() + "_crop.png");
            // Restores the saved path; if none was saved, it falls back to a fresh timestamped
            // file in the cache folder.
            String saveImageFileFullName = savedInstanceState.getString(SAVE_CROP_FILE, cropImage != null ? cropImage.getAbsolutePath() : tempFile.getAbsolutePath());
            cropImage = new File(saveImageFileFullName);
        } else {
            File tempDir = FPPictureSelector.getCacheDir(this);
            // The name is the current time in milliseconds plus "_crop.png", so successive
            // requests do not share a file.
            cropImage = new File(tempDir, System.currentTimeMillis() + "_crop.png");
            FunLog.d("=tool=  PictureSelector ", "[PictureActivity|onCreate]==> create PictureActivity");
        }
        
        RelativeLayout root = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
        TextView textView = new TextView(this);
        textView.setText("Uploading...");
        textView.setTextSize(10);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        root.addView(textView, layoutParams);
        setContentView(root, lp);
        // Launchers must be registered before the activity reaches STARTED, which is why this runs
        // in onCreate and not when a result is first needed.
        registerActivityResult();
        // A recreated instance gets the result of the picker, camera or crop its earlier instance
        // launched; launching again would open a second one. The explanation dialog is not kept.
        if (savedInstanceState == null || savedInstanceState.getBoolean(SAVE_ASKING)) {
            startSelector();
        }
    }
    
    /**
     * Any other type value starts nothing and leaves the screen open.
     */
    private void startSelector() {
        switch (mImageFromType) {
            case PICK_IMAGE:
                pickImage();
                break;
            case TAKE_PICTURE:
                takePicture();
                break;
            default:
                break;
        }
    }
    
    /**
     * When the camera permission is missing, checkPermission shows its dialog and returns false; a
     * later grant calls startSelector, which comes back here. The content URI lets the camera app
     * write into the private cache file. The launch waits for ON_RESUME, and the observer removes
     * itself so it fires only once. An observer added while the activity is already resumed gets
     * onResume immediately.
     */
    private void takePicture() {
        if (checkPermission(Manifest.permission.CAMERA)) {
            final Uri fpFileUri = FPFileProvider.getUriForFile(this, FPFileProvider.getAuthority(), cropImage);
            getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    DefaultLifecycleObserver.super.onResume(owner);
                    getLifecycle().removeObserver(this);
                    takePictureLauncher.launch(fpFileUri);
                }
            });
        }
    }
    
    private void pickImage() {
        // Uses the same one-shot ON_RESUME deferral as takePicture. No permission is needed for
        // the document picker, which is limited to image MIME types.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
                getLifecycle().removeObserver(this);
                selectPictureLauncher.launch(new String[] { "image/*" });
            }
        });
    }
    
    private void cropImage(Uri imageUri) {
        cropImageLauncher.launch(imageUri);
    }
    
    /**
     * Finishes first, then reports to a copy of all registered callbacks, so removals made from
     * inside a callback cannot disturb the loop. A non-null file means success, and code and desc
     * are not passed on. Otherwise each callback gets onFail with the code: -1 for failure, -2 for
     * cancel, -3 for denied permission.
     */
    private void callback(int code, String desc, File file) {
        finish();
        if (CALLBACKS.isEmpty()) {
            return;
        }
        List<Callback<File>> callbackList = new ArrayList<>(CALLBACKS.values());
        for (Callback<File> callback : callbackList) {
            if (file != null) {
                callback.callback(file);
            } else {
                callback.onFail(code, desc);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FunLog.i("=tool=  PictureSelector  onDestroy" + hashCode());
        // Clears all callbacks only when the screen really ends; an instance destroyed to be
        // recreated keeps them for the result its successor receives.
        if (isFinishing()) {
            CALLBACKS.clear();
        }
    }
    
    private void registerActivityResult() {
        // Guards against registering the launchers twice on the same instance.
        if (selectPictureLauncher != null) {
            return;
        }
        selectPictureLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), pickedUri -> {
            // A null URI means the picker was closed without a choice.
            if (pickedUri == null) {
                callback(-2, "user cancel", null);
                FunLog.i("=tool=  PictureSelector selectPicture isEmpty" + hashCode());
                return;
            }
            FunLog.i("=tool=  PictureSelector selectPicture" + Objects.toString(pickedUri));
            // The copy runs on a worker thread, and each outcome is posted back to the UI thread
            // before callback or cropImage touches the activity.
            ThreadUtil.exec(() -> {
                try {
                    // Success needs the copy to report true and leave a non-empty file.
                    if (FPIOUtil.copyStreamToFile(getContentResolver().openInputStream(pickedUri), new FileOutputStream(cropImage)) && cropImage.exists() && cropImage.length() > 0) {
                        // Example: a caller passing width 0 gets the copied file directly, while
                        // 128 by 128 sends it to a square 128-pixel crop.
                        if (mOutputWidth == 0 || mOutputHeight == 0) {
                            ThreadUtil.runOnUi(() -> callback(0, "success", cropImage));
                            return;
                        }
                        ThreadUtil.runOnUi(() -> {
                            Uri imageUri = FPFileProvider.getUriForFile(PictureActivity.this, FPFileProvider.getAuthority(), cropImage);
                            cropImage(imageUri);
                        });
                    } else {
                        ThreadUtil.runOnUi(() -> callback(-1, "copy picture failed", null));
                    }
                } catch (Exception e) {
                    // If opening or copying throws, the picked URI itself is given to the crop
                    // step instead of the copy.
                    ThreadUtil.runOnUi(() -> cropImage(pickedUri));
                }
            });
        });
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // Nothing is reported for an empty result, so the screen stays open without an
            // outcome.
            if (result == null || result.isEmpty()) {
                // 弹窗用户取消了
                return;
            }
            List<String> failedPermission = new ArrayList<>();
            // Any permission whose value is not TRUE counts as denied.
            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                if (!Boolean.TRUE.equals(entry.getValue())) {
                    failedPermission.add(entry.getKey());
                }
            }
            // With all permissions granted, startSelector runs again; its permission check now
            // passes and the camera is launched.
            if (failedPermission.isEmpty()) {
                // permission都申请成功了
                startSelector();
            } else {
                // 申请失败了
                Toast.makeText(PictureActivity.this, getText(R.string.fp_tools__take_picture_permission_failed), Toast.LENGTH_LONG).show();
                callback(-3, "user denied permission ", null);
            }
        });
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), saved -> {
            FunLog.i("=tool=  PictureSelector  takePicture:" + saved);
            // No listeners left means nobody waits for the photo, so nothing is reported and the
            // activity closes.
            if (CALLBACKS.isEmpty()) {
                finish();
                return;
            }
            // TRUE means the camera app saved the photo into cropImage through the content URI.
            if (Boolean.TRUE.equals(saved)) {
                if (mOutputWidth == 0 || mOutputHeight == 0) {
                    callback(0, "success", cropImage);
                    return;
                }
                Uri imageUri = FPFileProvider.getUriForFile(PictureActivity.this, FPFileProvider.getAuthority(), cropImage);
                cropImage(imageUri);
            } else {
                callback(-2, "user cancel", null);
            }
        });
        // Builds the system crop intent. Aspect ratio and output size both come from the requested
        // dimensions, and the output goes to the same URI as the input, so the crop overwrites its
        // input in place. The read and write grants let the crop app use the provider URI.
        cropImageLauncher = registerForActivityResult(new ActivityResultContract<Uri, File>() {
            @Override
            public @NonNull Intent createIntent(@NonNull Context context, @NonNull Uri input) {
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(input, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", mOutputWidth);
                intent.putExtra("aspectY", mOutputHeight);
                intent.putExtra("outputX", mOutputWidth);
                intent.putExtra("outputY", mOutputHeight);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, input);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return intent;
            }
            
            @Override
            public File parseResult(int resultCode, @Nullable Intent intent) {
                // Outside RESULT_OK, and whenever neither the file nor a bitmap gives a result,
                // the outcome is reported as cancel (-2).
                if (resultCode == RESULT_OK) {
                    // cropImage already exists from the copy or camera step, so it is taken as the
                    // crop's output only when the crop app returned no bitmap instead.
                    if (cropImage.exists() && (intent == null || !intent.hasExtra("data"))) {
                        return cropImage;
                    }
                    try {
                        // Reached when cropImage is missing or a "data" bitmap was returned. A
                        // null intent here throws, and the catch reports that as code -1.
                        Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
                        if (bitmap != null) {
                            if (saveBitmapToFile(bitmap, cropImage)) {
                                return cropImage;
                            }
                        }
                    } catch (Exception e) {
                        callback(-1, "get bitmap failed", null);
                        FunLog.w("[PictureActivity|onActivityResult]==> get bitmap failed", e);
                        // parseResult reports its own failures and returns null, so the result
                        // handler below skips them.
                        return null;
                    }
                }
                callback(-2, "user cancel", null);
                return null;
            }
        }, result -> {
            if (result == null) {
                return;
            }
            callback(0, null, result);
        });
    }
    
    /**
     * Replaces the file with a fresh one and writes the bitmap as JPEG at quality 100. Any
     * exception is logged and yields false.
     */
    private boolean saveBitmapToFile(Bitmap bitmap, File overrideFile) {
        try {
            if (overrideFile.exists()) {
                overrideFile.delete();
            }
            overrideFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(overrideFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            FPIOUtil.close(outputStream);
            return true;
        } catch (Exception e) {
            FunLog.w("[ImageImportActivity|saveBitmapToFile]==> saveBitmapToFile failed: " + overrideFile, e);
            return false;
        }
    }
    
    /**
     * Returns true only when every permission is already granted; a null array returns false with
     * nothing shown. Otherwise it shows a non-cancelable explanation dialog whose OK button
     * requests all the given permissions, and returns false so the caller waits for
     * requestPermissionLauncher.
     */
    private boolean checkPermission(String... permissions) {
        if (permissions == null) {
            return false;
        }
        boolean needRequestPermission = false;
        // 检查权限是否申请过了
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(PictureActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission = true;
                break;
            }
        }
        if (needRequestPermission) {
            // 需要请求权限
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.fp_tools__take_picture_permission_desc)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, which) ->
                            requestPermissionLauncher.launch(permissions)
                    )
                    // 不能被用户取消
                    .setCancelable(false)
                    .create();
            mPermissionDialog.show();
            return false;
        } else {
            // 权限已全部申请成功
            return true;
        }
    }
}
