/*
 * Shows a translucent, full-screen activity that asks for the permissions passed in its intent and
 * then closes itself. onCreate drops the permissions that are already granted and asks for the
 * rest after 200 ms. onRequestPermissionsResult removes newly granted ones and asks again for any
 * still missing, up to count. After that it shows a dialog that either asks once more or opens the
 * app's system settings. The activity finishes with no transition animation, and it is finished
 * straight away when nothing needs asking.
 */
package com.obterex.sdk.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obterex.sdk.chat.util.ChatUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Intent extra keys; ChatUtil.isNeedRequestPermissions fills all four when it launches this
     * activity.
     */
    public static final String PERMISSIONS_LIST = "permissionsList";
    public static final String PERMISSIONS_MSG = "permissionsMsg";

    public static String PERMISSIONS_OK_MSG = "permissionsOkMsg";
    public static String PERMISSIONS_CANCEL_MSG = "permissionsCancelMsg";

    private String permissionMsg;
    private String okMsg;
    private String cancelMsg;
    private int requestCode;

    /**
     * Permissions still missing; it shrinks as grants come in, and its being empty means the
     * activity is done.
     */
    private final List<String> permissionsList = new ArrayList<>();
    private Handler handler;
    /**
     * Number of automatic requests: the first request brings it from 2 to 1 and one silent retry
     * brings it to 0; after that a denial leads to the dialog.
     */
    private int count = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatUtil.setFullScreen(getWindow());
        setTranslucent(this);
        handler = new Handler(getMainLooper());
        Intent intent = getIntent();
        if (intent != null) {
            String[] permissions = intent.getStringArrayExtra(PERMISSIONS_LIST);
            permissionMsg = intent.getStringExtra(PERMISSIONS_MSG);
            okMsg = intent.getStringExtra(PERMISSIONS_OK_MSG);
            cancelMsg = intent.getStringExtra(PERMISSIONS_CANCEL_MSG);
            // If no ok label is given, both buttons fall back to the system labels, even when a
            // cancel label was supplied.
            if (TextUtils.isEmpty(okMsg)) {
                okMsg = getString(android.R.string.ok);
                cancelMsg = getString(android.R.string.cancel);
            }
            if (permissions != null && permissions.length > 0) {
                requestCode = ChatUtil.getId();
                permissionsList.addAll(Arrays.asList(permissions));
                // Granted entries are removed so the system dialog only lists what is missing.
                for (String per : permissions) {
                    int hasPer = ContextCompat.checkSelfPermission(this, per);
                    if (hasPer == PackageManager.PERMISSION_GRANTED) {
                        permissionsList.remove(per);
                    }
                }
                if (!permissionsList.isEmpty()) {
                    // The code that onRequestPermissionsResult compares against; results for any
                    // other code go straight to finish.
                    requestCode = ChatUtil.getId();
                    count--;
                    // The short delay lets the translucent window finish setting up before the
                    // system permission dialog covers it.
                    handler.postDelayed(() -> ActivityCompat.requestPermissions(PermissionsActivity.this, permissionsList.toArray(new String[0]), requestCode), 200);
                    return;
                }
            }
        }
        // Reached when there is no intent, no list, or every permission is already granted.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionsRes, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissionsRes, grantResults);
        if (requestCode == this.requestCode) {
            // An empty result array means the request was interrupted rather than answered, so the
            // same list is asked again after a second without using a retry.
            if (permissionsRes.length == 0) {
                String[] permissionsTemp = permissionsList.toArray(new String[0]);
                if (permissionsTemp.length != 0) {
                    handler.postDelayed(() -> ActivityCompat.requestPermissions(PermissionsActivity.this, permissionsTemp, requestCode), 1000);
                    return;
                }
            }
            // Results line up by index with permissionsRes, so each granted entry is removed by
            // its name.
            if (grantResults.length > 0) {
                for (int index = 0; index < grantResults.length; index++) {
                    int grantResult = grantResults[index];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        permissionsList.remove(permissionsRes[index]);
                    }
                }
            }
            if (!permissionsList.isEmpty()) {
                String[] permissionsTemp = permissionsList.toArray(new String[0]);
                // With count 1 left, the missing ones are asked again after one second; the next
                // denial then finds count at 0.
                if (count > 0) {
                    handler.postDelayed(() -> ActivityCompat.requestPermissions(PermissionsActivity.this, permissionsTemp, requestCode), 1000);
                    count--;
                } else {
                    // With no explanation message there is nothing to show, so the activity just
                    // closes.
                    if (TextUtils.isEmpty(permissionMsg)) {
                        finish();
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setMessage(permissionMsg)
                                .setPositiveButton(okMsg, (dialogInterface, which) -> {
                                    dialogInterface.dismiss();
                                    // If any permission can still show a rationale, the system
                                    // will prompt again, so it asks directly. Otherwise the prompt
                                    // is blocked, and only the settings page can grant it.
                                    for (String per : permissionsTemp) {
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionsActivity.this, per)) {
                                            ActivityCompat.requestPermissions(PermissionsActivity.this, permissionsTemp, requestCode);
                                            count--;
                                            return;
                                        }
                                    }
                                    gotoAppDetailSettingIntent(PermissionsActivity.this);
                                    finish();
                                })
                                .setNegativeButton(cancelMsg, (dialogInterface, which) -> {
                                    dialogInterface.dismiss();
                                    finish();
                                })
                                .setOnCancelListener(dialogInterface -> finish())
                                .show();
                        // Applied after show because the dialog's window is only set up then.
                        ChatUtil.setFullScreen(dialog.getWindow());
                    }
                }
                return;
            }

        }
        finish();
    }

    /**
     * Clears the background so the calling screen shows through at 0.6 alpha; the flags are
     * replaced outright, leaving only keep-screen-on.
     */
    private void setTranslucent(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.alpha = 0.6f;
                lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Opens the system details page for this package in a new task; any exception, such as no
     * activity handling the intent, is dropped.
     */
    public static void gotoAppDetailSettingIntent(Activity context) {
        try {
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(localIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Every finish path, including the dialog buttons, goes through here, so the activity always
     * closes without an exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
