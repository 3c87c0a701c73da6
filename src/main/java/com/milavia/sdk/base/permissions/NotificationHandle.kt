/*
 * Handles the notification type, where granted means the app's notifications are enabled rather
 * than that a runtime permission is held, and any exception counts as not granted. Below API 33
 * there is no runtime permission to ask for, so the request list is empty and requesting returns
 * -1, the same "nothing requested" value the base class uses.
 */
package com.milavia.sdk.base.permissions

import android.app.Activity
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.milavia.sdk.base.FunSdk

class NotificationHandle(vararg permissions: String):PermissionHandle(*permissions) {
    override fun checkPermission(): Int {
       try {
           return if (NotificationManagerCompat.from(FunSdk.getActivity()).areNotificationsEnabled()) {
               1
           } else {
               0
           }
       }catch (e:Exception){
           return 0
       }
    }

    override fun getRequestPermissions(): Array<out String> {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            return super.getRequestPermissions()
        }
        return emptyArray();
    }
    override fun requestPermissions(requestCode: Int, activity: Activity):Int {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
            return super.requestPermissions(requestCode, activity)
        }
        return -1
    }

}
