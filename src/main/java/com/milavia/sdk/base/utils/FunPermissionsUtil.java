/*
 * Coordinates runtime permission requests through FPPermissionActivity, one screen at a time.
 * requestPermissions answers at once when nothing needs asking. Otherwise it stores a callback in
 * pendingCallbacks, keyed by the param's hashCode, and calls startRequest, which launches the
 * activity for a pending entry once the previous screen has finished. callbackPermissions, given
 * that same code, removes the entry and runs the callback. If any permission ended in the settings
 * state and the param has content text, a dialog then offers openAppSetting.
 */
package com.milavia.sdk.base.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.interfaces.ICommonCallback;
import com.milavia.sdk.base.interfaces.IKeyCommonCallback;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.permissions.FPPermissionActivity;
import com.milavia.sdk.base.permissions.FPPermissionParam;
import com.milavia.sdk.base.permissions.FPermissionType;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @descption:  权限管理
 **/
public class FunPermissionsUtil {
    /**
     * Per-permission result states: -1 is the state that triggers the settings dialog, 1 means
     * granted, and 0 means a request is still needed.
     */
    public static final int PERMISSION_STATE_GO_SETTING = -1;
    public static final int PERMISSION_STATE_HAS = 1;
    public static final int PERMISSION_STATE_NEED_REQUEST = 0;
    private FunPermissionsUtil(){}
    /**
     * Keyed by FPPermissionParam.hashCode, the same value sent to the screen as PERMISSION_CODE; a
     * later request whose param has an equal hash code replaces the earlier callback.
     */
    private static final Map<Integer, IKeyCommonCallback<FPPermissionParam, Map<FPermissionType, Integer>>> pendingCallbacks
            = new ConcurrentHashMap<Integer, IKeyCommonCallback<FPPermissionParam, Map<FPermissionType, Integer>>>();

    /**
     * 单权限检测
     */
    public static int checkPermission(FPermissionType permissionType){
        // A null type is reported as -1, the settings state.
        if (null == permissionType){
            return PERMISSION_STATE_GO_SETTING;
        }
        Activity activity = FunSdk.getActivity();
        // Notifications are checked through NotificationManagerCompat first; if they are disabled,
        // the type's own checkPermission decides.
        if (permissionType == FPermissionType.NOTIFICATION && NotificationManagerCompat.from(activity).areNotificationsEnabled()){
            return PERMISSION_STATE_HAS;
        }
        return permissionType.checkPermission();
    }

    /**
     * 请求权限
     */
    public static void requestPermissions(FPPermissionParam permissionParam, ICommonCallback<Map<FPermissionType, Integer>> iCommonCallback){
        // A null param or empty permission set calls back with null, not an empty map.
        if (permissionParam == null || permissionParam.getPermissions().isEmpty()){
            if (null != iCommonCallback){
                iCommonCallback.callback(null);
            }
            return;
        }
        // 过滤掉已经授权的
        boolean hasPermissionRequest = false;
        FPermissionType[] permissions = permissionParam.getFPermissionTypes();
        for (FPermissionType permission : permissions){
            // Already-granted entries are marked 1 in the param, so the map returned later holds
            // these alongside the screen's results.
            if (permission.checkPermission() != PERMISSION_STATE_HAS){
                hasPermissionRequest = true;
            }else {
                permissionParam.updatePermissionState(permission, PERMISSION_STATE_HAS);
            }
        }
        // 权限都已授权
        if (!hasPermissionRequest){
            if (null != iCommonCallback){
                // When everything is granted, the param's own map is returned and no screen opens.
                iCommonCallback.callback(permissionParam.getPermissions());
            }
            return;
        }
        pendingCallbacks.put(permissionParam.hashCode(), new IKeyCommonCallback<FPPermissionParam, Map<FPermissionType, Integer>>() {
            @Override
            public FPPermissionParam getKey() {
                return permissionParam;
            }

            @Override
            public void callback(Map<FPermissionType, Integer> permissionTypeIntegerMap) {
                if (null != iCommonCallback){
                    iCommonCallback.callback(permissionTypeIntegerMap);
                }
                // The caller's callback runs before any dialog; the dialog needs non-empty content
                // text and at least one -1 result.
                if (null == permissionTypeIntegerMap || permissionTypeIntegerMap.isEmpty() || TextUtils.isEmpty(permissionParam.getContent())){
                    return;
                }
                boolean hasDenied = false;
                for (Integer value : permissionTypeIntegerMap.values()){
                    if (Objects.equals(value, PERMISSION_STATE_GO_SETTING)){
                        hasDenied = true;
                        break;
                    }
                }
                if (!hasDenied){
                    return;
                }
                new AlertDialog.Builder(FunSdk.getActivity())
                        .setTitle(permissionParam.getTitle())
                        .setMessage(permissionParam.getContent())
                        .setNegativeButton(permissionParam.getCancel(), (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        })
                        .setPositiveButton(permissionParam.getGo(), (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                            openAppSetting();
                        })
                        .show();
            }
        });
        startRequest();
    }

    /**
     * 跳转权限设置界面
     */
    public static void openAppSetting(){
        try {
            Activity activity = FunSdk.getActivity();
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI opens this app's details page in system settings; any Throwable,
            // including one from a missing activity, is logged.
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }catch (Throwable e){
            FunLog.e("openAppSetting error", e);
        }
    }

    /**
     * 权限授权回调
     */
    public static void callbackPermissions(int permissionCode, Map<FPermissionType, Integer> grantedResult){
        // remove makes each callback fire at most once, and an unknown or already-used code is
        // ignored; it also takes the entry out of what startRequest sees.
        ICommonCallback<Map<FPermissionType, Integer>> cb =  pendingCallbacks.remove(permissionCode);
        if (null != cb){
            cb.callback(grantedResult);
        }
    }

    /**
     * 为下一个待处理的请求开启权限申请界面
     */
    private static void startRequest(){
        ThreadUtil.runOnUI(()->{
            // While a permission screen is open, this retries every 500 ms until the screen
            // reports finished.
            if (!FPPermissionActivity.isFinish()){
                ThreadUtil.runOnUI(()->{
                    startRequest();
                }, 500L);
                return;
            }
            Collection<IKeyCommonCallback<FPPermissionParam, Map<FPermissionType, Integer>>> values = pendingCallbacks.values();
            if (values.isEmpty()){
                return;
            }
            // Entries are removed only in callbackPermissions. One screen at a time: each request
            // made its own startRequest call, which waits for the screen before it and then opens
            // one.
            for (IKeyCommonCallback<FPPermissionParam, Map<FPermissionType, Integer>> value : values) {
                Intent intent = new Intent(FunSdk.getActivity(), FPPermissionActivity.class);
                FPPermissionParam fpPermissionParam = value.getKey();
                intent.putExtra(FPPermissionActivity.PERMISSION_PARAM, fpPermissionParam);
                intent.putExtra(FPPermissionActivity.PERMISSION_CODE, fpPermissionParam.hashCode());
                FunSdk.getActivity().startActivity(intent);
                // Set right after launch so that other pending startRequest calls keep waiting.
                FPPermissionActivity.setFinish(false);
                break;
            }
        });
    }
}
