/*
 * Gives each supported feature a numeric code and a handler that holds its Android permission
 * names and does the checking and requesting. Codes chain from 1 to 7 in declaration order, and
 * IMEI uses Int.MAX_VALUE-1, which is 2147483646. The same code is the parcel key in
 * FPPermissionParam and the request code passed to the handler. The instance methods only forward
 * to the handler.
 */
package com.milavia.sdk.base.permissions

import android.Manifest
import android.app.Activity
import android.os.Build
import android.text.TextUtils

enum class FPermissionType(val code: Int, private val adapter: PermissionHandle) {
    SCREENSHOT( 1, ReadStorageHandle(Manifest.permission.READ_EXTERNAL_STORAGE)),//1
    CAMERA(SCREENSHOT.code + 1, Manifest.permission.CAMERA),//2
    PHOTO(CAMERA.code + 1, ReadStorageHandle(Manifest.permission.READ_EXTERNAL_STORAGE)),//3
    AUDIO(PHOTO.code + 1, Manifest.permission.RECORD_AUDIO),//4
    NOTIFICATION(AUDIO.code + 1, NotificationHandle(Manifest.permission.POST_NOTIFICATIONS)),//5
    FILE(NOTIFICATION.code + 1, ReadStorageHandle(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)),//6
    CALENDAR(FILE.code + 1,Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR),//7

    IMEI(Int.MAX_VALUE-1, ApiVersionHandle(Manifest.permission.READ_PHONE_STATE,Build.VERSION_CODES.Q));
    /**
     * Entries given bare permission strings get the plain PermissionHandle.
     */
    constructor(code: Int, vararg permission:String):this(code, PermissionHandle(*permission))

    companion object {
        @JvmStatic
        fun getPermissionType(code: Int): FPermissionType? {
            for (type in FPermissionType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }

        // Matches names ignoring case, so "camera" yields CAMERA; an empty name returns null.
        @JvmStatic
        fun getPermissionType(name: String): FPermissionType? {
            if (!TextUtils.isEmpty(name)) {
                for (type in FPermissionType.values()) {
                    if (type.name.equals(name,true)) {
                        return type;
                    }
                }
            }
            return null;
        }

        // Returns the first type in declaration order whose current request list holds the string,
        // so READ_EXTERNAL_STORAGE resolves to SCREENSHOT even though PHOTO and FILE list it too;
        // NOTIFICATION can match only on API 33 and up, where its list is not empty.
        @JvmStatic
        fun getByPermission(permission: String): FPermissionType? {
            if (!TextUtils.isEmpty(permission)) {
                for (type in FPermissionType.values()) {
                    if (type.getRequestPermissions().contains(permission)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    fun requestPermissions(activity: Activity): Int {
        return adapter.requestPermissions(code,activity)
    }
    fun checkPermission():Int{
        return adapter.checkPermission()
    }

    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray):Boolean{
       return adapter.onRequestPermissionsResult(permissions,grantResults)
    }
    fun getRequestPermissions():Array<out String>{
        return adapter.getRequestPermissions();
    }
}
