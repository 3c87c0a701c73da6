/*
 * Shows an invisible full-screen Activity that asks for a set of permissions one type at a time
 * and reports the final states through FunPermissionsUtil. onCreate reads an FPPermissionParam and
 * a callback code from the Intent. requestPermissions then turns each type not yet marked 1 into a
 * Runnable in queueMap. sendFirst runs the oldest queued Runnable, which leaves the queue at once
 * or in onRequestPermissionsResult, and sendFirst is called again each time. When the queue is
 * empty, checkQueue reports the param's map and the Activity finishes.
 */
package com.milavia.sdk.base.permissions

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.WindowCompat
import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.FunPermissionsUtil
import com.milavia.sdk.base.utils.thread.ThreadUtil

internal class FPPermissionActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds the requested types and their states; updatePermissionState writes into it, and this
     * same map is what gets reported.
     */
    private var param: FPPermissionParam? = null
    /**
     * Handed back unchanged with the result; stays 0 when the Intent carries no code.
     */
    private var callbackCode = 0

    /**
     * Pending requests keyed by type code. mutableMapOf keeps insertion order, so requests go out
     * in the order of param.permissions, and a second type with the same code replaces the first.
     */
    private val queueMap = mutableMapOf<Int, Runnable>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparent()
        param = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(PERMISSION_PARAM, FPPermissionParam::class.java)
        } else {
            intent?.getParcelableExtra(PERMISSION_PARAM)
        }
        intent?.let {
            callbackCode = it.getIntExtra(PERMISSION_CODE,callbackCode)
        }
        val permissionParam = param
        FunLog.i("permissionParam: $permissionParam")
        // A missing param or an empty map reports null at once and finishes without asking
        // anything.
        if (null == permissionParam || permissionParam.permissions.isEmpty()) {
            callbackPermissions(null)
            return
        }
        requestPermissions(permissionParam)
        overridePendingTransition()
    }

    private fun setTransparent() {
        val v = LinearLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        setContentView(v)
        // The transparent background is set in finally so it applies even if one of the window
        // calls throws.
        try {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            hideSystemNavigationBar()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!setTranslucent(true)) {
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    )
                }
            }
        } finally {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * 申请权限
     * @param param FPPermissionParam
     */
    fun requestPermissions(param: FPPermissionParam) {
        param.permissions.forEach { (key, value) ->
            // 1: already granted, nothing to request
            if (value == 1) return@forEach
            queueMap[key.code] = Runnable {
                val permissionsStatus = key.requestPermissions(this)
                // 0: result will arrive via onRequestPermissionsResult
                if (permissionsStatus == 0) return@Runnable
                // Any non-zero status is final, so it is stored and the entry dropped without
                // waiting for a system result.
                param.updatePermissionState(key, permissionsStatus)
                queueMap.remove(key.code)
                // No dialog was shown: go on with the next queued request, or report if none is left.
                sendFirst()
            }
        }
        // Starts the chain; if every type was already 1, the queue is empty and this reports
        // immediately.
        sendFirst()
    }

    private fun sendFirst() {
        if (queueMap.isEmpty()) {
            checkQueue()
            return
        }
        // Runs only the first entry and returns at once, so just one request is in flight at a
        // time.
        queueMap.onEachIndexed { index, mutableEntry ->
            mutableEntry.value.run()
            return
        }
    }

    /**
     * Also reached from taps: it finishes when param is null and does nothing while requests
     * remain queued.
     */
    private fun checkQueue() {
        if (null == param) {
            finishSelf()
            return
        }
        if (queueMap.isNotEmpty()) return
        param?.permissions?.let {
            callbackPermissions(it)
        }
    }

    private fun callbackPermissions(permissions: Map<FPermissionType, Int>?) {
        // Prevents a second report when a tap and the last result both reach checkQueue.
        if (isFinishing) return
        finishSelf()
        FunPermissionsUtil.callbackPermissions(callbackCode, permissions)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty array leaves the entry queued, so the same request runs again after 500 ms.
        if (permissions.isEmpty()) {
            ThreadUtil.runOnUI(this::sendFirst,500)
            return
        }
        // The entry removed is the one whose type code equals requestCode.
        queueMap.remove(requestCode)
        val permissionType = FPermissionType.getPermissionType(requestCode)
        val granted =
            permissionType?.onRequestPermissionsResult(permissions, grantResults)

        if (true == granted) {
            param?.updatePermissionState(permissionType)
        } else if (permissionType != null) {
            val requestPermissions = permissionType.getRequestPermissions()
            requestPermissions?.forEach {
                try {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, it)) {
                        param?.updatePermissionState(permissionType, -1)
                    }
                } catch (_: Exception) {
                }
            }
        }
        ThreadUtil.runOnUI(this::sendFirst,true)
    }

    private fun finishSelf() {
        finish()
        overridePendingTransition()
    }

    /**
     * 去掉Activity转场动画
     */
    private fun overridePendingTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0, 0)
        } else {
            @Suppress("DEPRECATION") overridePendingTransition(0, 0)
        }
    }

    private fun hideSystemNavigationBar() {
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attr = window.attributes
            attr.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attr
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A tap rechecks the queue 200 ms later and reports if no request is still pending.
        if (event.action == MotionEvent.ACTION_UP)
            ThreadUtil.runOnUI(this::checkQueue,200)
        return super.onTouchEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Static flag: false from construction until onDestroy.
        isFinish = true
    }


    /**
     * Back is ignored, so the Activity only closes through finishSelf.
     */
    override fun onBackPressed() {}

    companion object {
        const val PERMISSION_PARAM = "PermissionParam"
        const val PERMISSION_CODE = "PermissionCode"

        @JvmStatic
        var isFinish = true
    }

    init {
        isFinish = false
    }
}
