/*
 * Base handler for a fixed list of Android permission names: it checks whether all of them are
 * granted, requests them from an activity and reads the result callback. checkPermission returns 1
 * for granted and 0 otherwise. requestPermissions returns 0 when a request is under way and the
 * answer will come through onRequestPermissionsResult, 1 when the permissions are already granted,
 * and -1 when nothing was requested or the call threw. Subclasses change behaviour mainly by
 * overriding getRequestPermissions, which both the check and the request read.
 */
package com.milavia.sdk.base.permissions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.milavia.sdk.base.FunSdk
import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.thread.ThreadUtil

open class PermissionHandle(vararg val permissions:String) {
    private val requestCode =100
    open fun getRequestPermissions(): Array<out String> {
        return permissions
    }
    open fun checkPermission(): Int {
        val requestPermissions=getRequestPermissions()
        // An empty list, such as one a subclass has filtered out, counts as granted.
        if(requestPermissions.isEmpty()) {
            return 1
        }
        for (permission in requestPermissions) {
            try {
                if (ContextCompat.checkSelfPermission(
                        FunSdk.getActivity(),
                        permission
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return 0
                }
            }catch (e:Exception){
                FunLog.e("checkPermission err: $permission",e)
                return 0
            }
        }
        return 1
    }
    open fun requestPermissions(requestCode: Int, activity: Activity):Int {

        try {
            val requestPermissions=getRequestPermissions()
            if(requestPermissions.isEmpty()) {
                return -1
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(requestPermissions, requestCode)
            } else if (activity is ActivityCompat.OnRequestPermissionsResultCallback) {
                // Before API 23 permissions are granted at install, so the callback is fed
                // PackageManager results on the UI thread to stand in for a real request.
                ThreadUtil.runOnUI({
                    val grantResults = IntArray(requestPermissions.size)
                    val pm: PackageManager = activity.packageManager
                    val packageName: String = activity.packageName

                    for (i in 0 until requestPermissions.size) {
                        grantResults[i] = pm.checkPermission(requestPermissions[i], packageName)
                    }
                    (activity as ActivityCompat.OnRequestPermissionsResultCallback).onRequestPermissionsResult(
                        requestCode,
                        requestPermissions,
                        grantResults
                    )
                },true)
            } else {
                // Nothing can report later: the install-time grant state is the answer.
                return if (checkPermission() == 1) 1 else -1
            }
            return 0
        }catch (e:Exception){
        }
        return -1
    }
    open fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray):Boolean {
        // An empty result, which Android sends for an interrupted request, counts as not granted.
        if(permissions.isEmpty()) {
            return false
        }
        for (index in permissions.indices) {
            // Only names in this handle's full list count, not the filtered list, so results for
            // other permissions are ignored: for [CAMERA, RECORD_AUDIO] with [granted, denied], a
            // CAMERA handle returns true.
            if(this.permissions.contains(permissions[index]) && grantResults[index]!=PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
