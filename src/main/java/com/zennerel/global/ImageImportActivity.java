/*
 * Runs one image-import request: it reads the request from the launching intent and checks
 * permissions. It then opens the camera or the gallery, sends the image through the system crop
 * activity and saves the result as a JPEG in one fixed temp file. Control goes from onCreate
 * through requestPermissions (or the permission dialog and onRequestPermissionsResult) to
 * startWork, then returns through onActivityResult twice: once for capture or pick, once for crop.
 * The steps share instance fields filled from intent extras and the single temp.jpg path. Every
 * outcome ends in notifyImageImportResult, which either messages UnityPlayer or uploads the file,
 * then finishes the activity.
 */
package com.zennerel.global;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.lorlabex.tools.premission.PermissionUtil;
import com.lorlabex.tools.support.KGFileProvider;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Transparent worker activity whose only visible content is a small text label; each instance
 * serves a single request and is finished once the result is reported.
 */
public class ImageImportActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request codes that let onActivityResult tell the camera, gallery and crop results apart; the
     * three values must stay distinct.
     */
    protected int REQUEST_CODE_IMAGE_CAPTURE = 2000;
    protected int REQUEST_CODE_IMAGE_PICK = 2001;
    protected int REQUEST_CODE_IMAGE_CROP = 2002;

    protected String LOG_SCHEME = "TestCamera";

    /**
     * Intent extras are read on every creation, including recreation after the process was killed,
     * so width, height and callback names are restored without saved state. Work is started only
     * on a fresh creation; after recreation the pending result arrives through onActivityResult
     * instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The permission arrays are static, so this rewrite is applied to the shared arrays each
        // time an instance is created.
        ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = PermissionUtil.compatiblePermissions(ALL_PERMISSIONS_FOR_CAPTURE_IMAGE);
        ALL_PERMISSIONS_FOR_PICK_IMAGE = PermissionUtil.compatiblePermissions(ALL_PERMISSIONS_FOR_PICK_IMAGE);

        Intent intent = getIntent();
        m_workType = intent.getIntExtra("type", 0);
        // The fallback here is 128, so a missing "width" or "height" extra yields 128, not the 256
        // the field initializers set.
        m_outputImageWidth = intent.getIntExtra("width", 128);
        m_outputImageHeight = intent.getIntExtra("height", 128);
        m_callbackGameObjectName = intent.getStringExtra("gameobject");
        m_callbackFunctionName = intent.getStringExtra("function");
        m_url = intent.getStringExtra("url");
        m_token = intent.getStringExtra("token");
        m_languagePermissionDesc = intent.getStringExtra("language_permission_desc");
        m_languagePermissionFailed = intent.getStringExtra("language_permission_failed");
        m_languageConfirm = intent.getStringExtra("language_confirm");
        // Only the cancel label has a built-in default; a missing description, confirm or failure
        // text stays null.
        if (intent.hasExtra("language_cancel")) {
            m_languageCancel = intent.getStringExtra("language_cancel");
        }
        else {
            m_languageCancel = "Cancel";
        }

        Log.d(LOG_SCHEME, m_url == null? "null url" : m_url);

        // The flag is set unconditionally by onSaveInstanceState, so any saved state at all marks
        // this as a recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("low_memory_killed")) {
            Log.d(LOG_SCHEME, "recreate after low memory killed");
        } else {
            Log.d(LOG_SCHEME, "onCreate");

            // Clearing the guard lets notifyImageImportResult deliver exactly one result for this
            // request.
            m_requestProcessed = false;
            // When this returns false, startWork is deferred to onRequestPermissionsResult or
            // never happens if the user cancels.
            if (requestPermissions()) {
                startWork();
            }
        }

        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(this);
        textView.setText("Uploading...");
        textView.setTextSize(10);
        textView.setGravity(Gravity.CENTER);
        relativeLayout.addView(textView);
        addContentView(relativeLayout, layoutParams);
        setContentView(relativeLayout);
    }

    /**
     * Marks any saved instance so onCreate can skip restarting the camera or gallery after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        outState.putBoolean("low_memory_killed", true);
    }

    /**
     * Returns true when work can start at once: either nothing is required or every required
     * permission is already granted. Otherwise it shows a non-cancelable explanation dialog and
     * returns false.
     */
    public boolean requestPermissions() {
        Log.d(LOG_SCHEME, "requestPermissions");
        // Work type 1 (pick) uses the pick list; every other type, including 0 (capture), uses the
        // capture list.
        String[] allNeedPermissions = ALL_PERMISSIONS_FOR_CAPTURE_IMAGE;
        if (m_workType == 1) {
            allNeedPermissions = ALL_PERMISSIONS_FOR_PICK_IMAGE;
        }
        if (allNeedPermissions.length == 0) {
            return true;
        }

        boolean shouldRequestPermission = false;
        for (String permission : allNeedPermissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                shouldRequestPermission = true;
                break;
            }
        }

        if (shouldRequestPermission) {
            final String[] permissionsToRequest = allNeedPermissions;
            new AlertDialog.Builder(this)
                    .setMessage(m_languagePermissionDesc)
                    .setPositiveButton(m_languageConfirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The system answer comes back through onRequestPermissionsResult,
                            // which starts the work or reports failure.
                            ActivityCompat.requestPermissions(ImageImportActivity.this, permissionsToRequest,
                                    REQUEST_PERMISSION_CODE);
                        }
                    })
                    .setNegativeButton(m_languageCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining reports an empty path, and notifyImageImportResult
                            // finishes the activity.
                            notifyImageImportResult(false, "");
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            Log.d(LOG_SCHEME, "requestPermissions return false");
            return false;
        }
        Log.d(LOG_SCHEME, "requestPermissions return true");
        return true;
    }

    /**
     * Type 0 captures, type 1 picks; any other value finishes the activity without reporting a
     * result.
     */
    public void startWork() {
        Log.d(LOG_SCHEME, "startWork");
        switch (m_workType) {
            case 0: {
                Log.d(LOG_SCHEME, "requestCaptureImage");
                requestCaptureImage(m_outputImageWidth, m_outputImageHeight);
                break;
            }
            case 1: {
                Log.d(LOG_SCHEME, "requestPickImage");
                requestPickImage(m_outputImageWidth, m_outputImageHeight);
                break;
            }
            default:
                finish();
                break;
        }
    }

    /**
     * The request code is not checked. For a capture request, denied CAMERA fails. For a storage
     * request with only READ_MEDIA_IMAGES granted, storage is open and work starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isOpenCamera = true;
        // Storage counts only when a storage permission was asked for (the camera asks for
        // CAMERA alone); then any one granted read permission among
        // READ_MEDIA_VISUAL_USER_SELECTED, READ_MEDIA_IMAGES or READ_EXTERNAL_STORAGE is enough.
        boolean isStorageAsked = false;
        boolean isOpenStorage = false;
        for (int i = 0; i < permissions.length; i++) {
            boolean permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            if (Manifest.permission.CAMERA.equals(permissions[i])) {
                isOpenCamera = permissionGranted;
                continue;
            }
            isStorageAsked = true;

            if (!isOpenStorage) {
                isOpenStorage = (Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED.equals(permissions[i])
                        && permissionGranted) || (Manifest.permission.READ_MEDIA_IMAGES.equals(permissions[i])
                        && permissionGranted) || (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])
                        && permissionGranted);
            }
        }

        // A CAMERA entry sets isOpenCamera; with no CAMERA entry it stays true, so only the
        // storage check applies.
        if ((isStorageAsked && !isOpenStorage) || !isOpenCamera) {
            Toast.makeText(this, m_languagePermissionFailed, Toast.LENGTH_LONG).show();
            notifyImageImportResult(false, "");
        } else {
            startWork();
        }
    }

    /**
     * Posts the capture to the UI thread; when already on the UI thread, runOnUiThread runs it
     * immediately.
     */
    public void requestCaptureImage(final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestCaptureImage(width, height);
            }
        });
    }

    public void requestPickImage(final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestPickImage(width, height);
            }
        });
    }

    /**
     * Returns the same path every call, image_import/temp.jpg under the app's external files
     * directory when storage is mounted, else under internal files. Capture, pick, crop and upload
     * all share this one file.
     */
    protected String getTempOutputFilePath() {
        File imageImportDir;

        // Check if external storage is available, if not use internal storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            imageImportDir = getExternalFilesDir("image_import");
        } else {
            File filesDir = getFilesDir();
            imageImportDir = new File(filesDir, "image_import");
        }

        // mkdirs result is ignored; a failure surfaces later when the file is created or written.
        if (imageImportDir != null && (!imageImportDir.exists() || !imageImportDir.isDirectory())) {
            imageImportDir.mkdirs();
        }
        String result = imageImportDir + "/temp.jpg";
        Log.d("sdk-log", "[ImageImportActivity|getTempOutputFilePath]==> " + result);
        return result;
    }

    /**
     * Converts the temp file into a content Uri that other apps can be granted access to. The file
     * is created empty first so the provider has an existing file to map.
     */
    protected Uri getTempOutputUri() {
        Log.d(LOG_SCHEME, "getTempOutputUri");
        File file = new File(getTempOutputFilePath());
        try {
            if (!file.exists()) file.createNewFile();
        }
        catch (Exception e) {
            Log.e(LOG_SCHEME, "[ImageImportActivity|getTempOutputUri]==> create new file failed", e);
        }
        // The authority is derived from the package name, so it follows the application id.
        return KGFileProvider.getUriForFile(this, getPackageName() + ".kg.tools.fileprovider", file);
    }

    protected void _requestCaptureImage(final int width, final int height) {
        try
        {
            m_outputImageWidth = width;
            m_outputImageHeight = height;

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri outputUri = getTempOutputUri();
                grantUriPermission(getPackageName(), outputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getTempOutputFilePath())));
            }
            // These flags let the camera app read and write the Uri passed in EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
        }
        catch (Exception e)
        {
            Log.e(LOG_SCHEME, "open camera failed!", e);
            notifyImageImportResult(false, "");
            Toast.makeText(ImageImportActivity.this, "open camera failed!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Deletes the previous temp.jpg before opening the gallery, so a file left from an earlier
     * import is not mistaken for the new pick.
     */
    protected void _requestPickImage(final int width, final int height) {
        try {
            m_outputImageWidth = width;
            m_outputImageHeight = height;

            File file = new File(getTempOutputFilePath());
            if (file.exists()) {
                file.delete();
            }

            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Asks the gallery to offer only images already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
        }
        catch (Exception e)
        {
            Log.e(LOG_SCHEME, "open albun failed", e);
            notifyImageImportResult(false, "");
            Toast.makeText(ImageImportActivity.this, "open album failed!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Asks a crop activity for a width-by-height crop. With 128 by 128 the aspect is 1:1 and the
     * output 128x128 pixels. The same Uri is both input and EXTRA_OUTPUT, so the crop may write
     * over temp.jpg.
     */
    protected void requestCropImage(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", m_outputImageWidth);
            intent.putExtra("aspectY", m_outputImageHeight);
            intent.putExtra("outputX", m_outputImageWidth);
            intent.putExtra("outputY", m_outputImageHeight);
            // With return-data the cropped bitmap may come back in the "data" extra;
            // onActivityResult falls back to reading the Uri when it does not.
            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CROP);
        }
        catch (Exception e) {
            Log.e(LOG_SCHEME, "error: requestCropImage", e);
            Toast.makeText(this, "crop image not supported", Toast.LENGTH_SHORT).show();
            notifyImageImportResult(false, "");
        }
    }

    /**
     * Replaces the file at imgPath with a JPEG of img at quality 100. It returns false on any
     * exception, including a null bitmap, which throws at compress.
     */
    protected boolean saveBitmapToFile(Bitmap img, String imgPath) {
        try {
            File file = new File(imgPath);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(imgPath);
            img.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return true;
        }
        catch (Exception e) {
            Log.e(LOG_SCHEME, String.format("saveBitmapToFile failed : %s", imgPath));
        }
        return false;
    }

    /**
     * Decodes the image at uri and, as a side effect, writes it back to temp.jpg. Returns null
     * when decoding fails.
     */
    protected Bitmap loadBitmapByUri(Uri uri) {
        Bitmap srcBitmap = null;
        try {
            srcBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            saveBitmapToFile(srcBitmap, getTempOutputFilePath());
        }
        catch (Exception e) {
            Log.e(LOG_SCHEME, "ERROR: loadBitmapByUri", e);
        }
        return srcBitmap;
    }

    /**
     * Streams the content at uri into filepath in 1024-byte chunks, replacing any existing file.
     * Errors are only logged, so the caller proceeds to the crop step either way.
     */
    protected void copyUriToFile(Uri uri, String filepath) {
        try {
            File file = new File(filepath);
            if (file.exists()) file.delete();

            InputStream inputStream = getContentResolver().openInputStream(uri);
            FileOutputStream fileOutputStream = new FileOutputStream(filepath);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (Exception e) {
            Log.e(LOG_SCHEME, "ERROR: copyUriToFile", e);
        }
    }

    /**
     * Reports the outcome once per request; later calls do nothing because of m_requestProcessed.
     * A non-empty filepath is success, an empty one is failure.
     */
    protected void notifyImageImportResult(boolean needUpload, String filepath) {
        if (!m_requestProcessed) {
            Log.e(LOG_SCHEME, UnityPlayer.currentActivity == null? "current activity is null" : "current activity is not null");
            boolean needFinish = false;
            // With a Unity activity present, the path goes to the named game object and method,
            // and the upload is skipped even when needUpload is true.
            if (UnityPlayer.currentActivity != null) {
                try {
                    Log.i(LOG_SCHEME, "[notifyImageImportResult]==> " + m_callbackGameObjectName + "||" + m_callbackFunctionName + "||" + filepath);
                    UnityPlayer.UnitySendMessage(m_callbackGameObjectName, m_callbackFunctionName, filepath);
                }
                catch (Exception e) {
                    Log.e(LOG_SCHEME, "UnitPlayer.UnitSendMessage Error :" + e.getMessage());
                }
                needFinish = true;
            }
            else {
                // Without a Unity activity, a successful result is uploaded on a background
                // thread, since network I/O cannot run on the UI thread. The activity is finished
                // from that thread's finally block.
                if (needUpload) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("token", m_token);
                                params.put("class", "Callback");
                                params.put("method", "uploadIcon");
                                File iconFile = new File(filepath);
                                FileInputStream fis = new FileInputStream(iconFile);
                                // The buffer is sized from available(); for a local file this is
                                // the remaining file length.
                                byte[] rawBytes = new byte[fis.available()];
                                fis.read(rawBytes, 0, fis.available());
                                fis.close();
                                HashMap<String, byte[]> files = new HashMap<>();
                                files.put("icon", rawBytes);
                                // The form sends token, class=Callback and method=uploadIcon as
                                // text fields and the image bytes as the "icon" file part.
                                doHttpPost(m_url, params, files);
                            } catch (Exception e) {
                                Log.d(LOG_SCHEME, "error: notifyImageImportResult|run", e);
                            } finally {
                                finish();
                            }
                        }
                    }).start();
                }
                else {
                    needFinish = true;
                }
            }
            // On the upload path needFinish stays false, because the thread finishes the activity
            // itself.
            if (needFinish) {
                finish();
            }
            // Set after the first call, so a second report, such as a crop failure following an
            // earlier one, is ignored.
            m_requestProcessed = true;
        }
    }

    /**
     * Steps through the pipeline: a capture or pick result launches the crop, and a crop result
     * saves and reports. Any non-OK result, including the user backing out of a step, reports
     * failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode , resultCode , data);

        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
                    // The camera wrote into the temp file passed as EXTRA_OUTPUT, so that file's
                    // Uri is handed to the crop.
                    Uri uri = getTempOutputUri();
                    Log.d(LOG_SCHEME, "REQUEST_CODE_IMAGE_CAPTURE RESULT_OK");
                    requestCropImage(uri);
                }

                if (requestCode == REQUEST_CODE_IMAGE_PICK) {
                    // The picked image is copied into temp.jpg, and the crop works on that copy's
                    // content Uri, not on the gallery's Uri.
                    Uri uri = data.getData();
                    copyUriToFile(uri, getTempOutputFilePath());
                    Log.d(LOG_SCHEME, "REQUEST_CODE_PICK_PHOTO RESULT_OK");
                    Uri outputUri = getTempOutputUri();
                    requestCropImage(outputUri);
                }

                if (requestCode == REQUEST_CODE_IMAGE_CROP) {
                    Bitmap finalBitmap = null;
                    try {
                        // Some crop activities return the bitmap in the "data" extra; when it is
                        // missing, getExtras or get may yield null or throw, which is caught.
                        finalBitmap = (Bitmap) data.getExtras().get("data");
                    }
                    catch (Exception e) {
                        Log.e(LOG_SCHEME, "[onActivityResult|crop]==> getExtras.get(data) failed", e);
                    }

                    // Fallback: read whatever the crop wrote into temp.jpg through its content
                    // Uri.
                    if (finalBitmap == null) {
                        try {
                            finalBitmap = loadBitmapByUri(getTempOutputUri());
                        } catch (Exception e) {
                            Log.e(LOG_SCHEME, "[onActivityResult|crop]==> loadBitmapByUri failed", e);
                        }
                    }
                    // The path reported is temp.jpg; when no bitmap could be saved, an empty path
                    // reports failure.
                    boolean saved = saveBitmapToFile(finalBitmap, getTempOutputFilePath());
                    notifyImageImportResult(saved, saved ? getTempOutputFilePath() : "");
                }
            }
            catch (Exception e) {
                Log.e(LOG_SCHEME, "error: onActivityResult", e);
                notifyImageImportResult(false, "");
            }
        } else {
            Log.e(LOG_SCHEME, "[onActivityResult]==> result_failed");
            notifyImageImportResult(false, "");
        }
    }

    /**
     * Builds a multipart/form-data body by hand and posts it to httpUrl. Any failure is logged and
     * swallowed, so callers learn nothing of the outcome.
     */
    protected void doHttpPost(String httpUrl, HashMap<String, String> stringParams, HashMap<String, byte[]> fileParams) {
        HttpURLConnection httpURLConnection;

        // If the URL is malformed or the connection cannot be opened, the method returns before
        // any request is made.
        try {
            URL url = new URL(httpUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
        }
        catch (Exception e) {
            Log.d(LOG_SCHEME, "error: doHttpPost", e);
            return;
        }

        try {
            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            // The boundary is quoted in the header; each part below starts with "--boundary" and
            // the body ends with "--boundary--".
            httpURLConnection.addRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + BOUNDARY + "\"");

            OutputStream outputStream = httpURLConnection.getOutputStream();

            StringBuffer strBuf = new StringBuffer();
            Iterator<Map.Entry<String, String>> iter = stringParams.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // Text field format: the token field with value abc becomes "--boundary", a
                // Content-Type line, a Content-disposition line naming "token", a blank line,
                // "abc", each ended by CRLF.
                strBuf.append("--").append(BOUNDARY).append("\r\n").append("Content-Type: text/plain; charset=\"utf-8\"\r\n").append("Content-disposition: form-data; name=\"").append(entry.getKey()).append("\"").append("\r\n").append("\r\n").append(entry.getValue()).append("\r\n");
            }
            outputStream.write(strBuf.toString().getBytes());

            for(Map.Entry<String, byte[]> fileEntry : fileParams.entrySet()) {
                strBuf.delete(0, strBuf.length());
                // Each file part is named after its map key, with filename key plus ".dat"; the
                // "icon" entry becomes "icon.dat".
                strBuf.append("--").append(BOUNDARY).append("\r\n").append("Content-Type: application/octet-stream\r\n").append("Content-disposition: form-data; name=\"").append(fileEntry.getKey()).append("\"; filename=\"").append(fileEntry.getKey()).append(".dat\"").append("\r\n").append("\r\n");
                outputStream.write(strBuf.toString().getBytes());
                outputStream.write(fileEntry.getValue());
                outputStream.write("\r\n".getBytes());
            }

            strBuf.delete(0, strBuf.length());
            // The closing delimiter appends "--" to the boundary and must come after every part.
            strBuf.append("--").append(BOUNDARY).append("--\r\n");
            outputStream.write(strBuf.toString().getBytes());

            outputStream.flush();
            outputStream.close();

            // Reading the response message makes the request complete; only the status text is
            // logged, not the body.
            String response = httpURLConnection.getResponseMessage();
            Log.d(LOG_SCHEME, "response code: " + response);
        }
        catch (Exception e) {
            Log.d(LOG_SCHEME, "error: doHttpPost|connect", e);
        }
        finally {
            // Disconnect runs on success and on failure.
            try {
                httpURLConnection.disconnect();
            }
            catch (Exception e) {
                Log.d(LOG_SCHEME, "error: doHttpPost", e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //don't allow user to back
        return keyCode == KeyEvent.KEYCODE_BACK;//如果返回true，则视为该按键被处理掉了，不会再往下传递，false就继续往下传。
    }

    /**
     * The game object and method that receive the result via UnityPlayer.UnitySendMessage.
     */
    protected String m_callbackGameObjectName;
    protected String m_callbackFunctionName;
    protected String m_languagePermissionDesc;
    protected String m_languagePermissionFailed;
    protected String m_languageConfirm;
    protected String m_languageCancel;
    /**
     * Upload target and token, used only when no Unity activity exists.
     */
    protected String m_url;
    protected String m_token;
    /**
     * 0 means capture, 1 means pick, anything else finishes the activity without a result.
     */
    protected int m_workType = 0;
    /**
     * These defaults are always overwritten by the intent extras in onCreate.
     */
    protected int m_outputImageWidth = 256;
    protected int m_outputImageHeight = 256;
    /**
     * Guard that makes notifyImageImportResult report and finish only once.
     */
    protected boolean m_requestProcessed = false;

    /**
     * Code passed with the permission request; onRequestPermissionsResult does not check it.
     */
    private static final int REQUEST_PERMISSION_CODE = 0x1;
    private static String[] ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = {
            Manifest.permission.CAMERA
    };
    /**
     * Starts empty, so pick requests skip the permission dialog unless compatiblePermissions adds
     * entries.
     */
    private static String[] ALL_PERMISSIONS_FOR_PICK_IMAGE = {};

    /**
     * Separator for the multipart body; it must appear both in the Content-Type header and between
     * the parts.
     */
    private static final String BOUNDARY = "boundary";
}
