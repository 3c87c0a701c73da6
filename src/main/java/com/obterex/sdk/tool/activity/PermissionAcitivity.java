/*
 * Screen that asks the system for a set of runtime permissions and reports one outcome through the
 * callback held by PermissionUtils. The permission names arrive as a string array extra. When all
 * are already granted, or the device predates runtime permissions, it finishes at once with code
 * 0. Otherwise it requests them, reports 0 or 1 in onRequestPermissionsResult, and finishes. Code
 * 2 means no intent was available.
 */
package com.obterex.sdk.tool.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.view.WindowCompat;

import com.obterex.sdk.tool.R;
import com.obterex.sdk.tool.callback.PermissionCallback;
import com.obterex.sdk.tool.util.PermissionUtils;

/**
 * 权限申请类
 *
 */
public class PermissionAcitivity extends Activity {
    /**
     * Intent extra key for the String[] of permission names.
     */
    public static final String PERMISSIONS = "permissions";
    /**
     * Checked in onRequestPermissionsResult so that results of other requests are ignored.
     */
    private static final int REQUEST_CODE = 1001;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 状态栏设置全屏
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        hideSystemNavigationBar();
        setContentView(R.layout.permission_acitivity);
        // 获取数据
        Intent intent = getIntent();
        if (intent != null) {
            String[] permissions = intent.getStringArrayExtra(PERMISSIONS);
            // A missing or empty array returns here, sending no result and leaving the screen
            // open.
            if (permissions == null || permissions.length == 0) {
                return;
            }
            boolean isNeed = isNeedRequestPermissions(this, permissions, REQUEST_CODE);
            if (!isNeed) {
                // There is nothing to ask, so the screen closes without animation and success is
                // reported right away.
                finishSelf();
                callback(0, "success");
            }
        } else {
            callback(2, "param error");
        }
    }
    
    /**
     * Returns true only when a request was actually started. A single missing permission is enough
     * to request the whole array again, granted ones included. Below Android 6.0 permissions are
     * granted at install, so false is returned without any check.
     */
    public boolean isNeedRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isNeedRequest = false;
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isNeedRequest = true;
                    break;
                }
            }
            // 需要获取
            if (isNeedRequest) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                // 需要弹出权限弹窗
                return true;
            } else {
                // 不需要弹出权限弹窗
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Makes the screen immersive. On 4.4 and later it hides the navigation and status bars with
     * sticky immersive mode, and from Android 9 the window also extends into display cutouts along
     * the short edges.
     */
    private void hideSystemNavigationBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_CODE == requestCode) {
            // Every permission must be granted; one denial, or an interrupted request with no
            // results, reports code 1 for the whole request.
            boolean granted = grantResults.length > 0;
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                callback(0, "success!");
            } else {
                callback(1, "User rejects");
            }
            // Finishes after every result for this request code, whatever the outcome.
            finishSelf();
        }
    }
    
    /**
     * Result codes used here are 0 for success, 1 for denied and 2 for bad parameters; nothing
     * happens when no callback is registered.
     */
    private void callback(int code, String desc) {
        PermissionCallback callback = PermissionUtils.getPermissionCallback();
        if (callback != null) {
            callback.onResult(code, desc);
        }
    }
    
    private void finishSelf() {
        finish();
        // 去掉finish动画
        overridePendingTransition(0, 0);
    }
}
