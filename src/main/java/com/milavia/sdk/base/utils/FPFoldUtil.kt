/*
 * Reports whether the current activity's window shows a fold, and passes that true/false state to
 * callbacks stored under string keys. It uses the Jetpack WindowManager library only when that
 * library is on the classpath. init builds the tracker once, then attaches one layout consumer and
 * ties it to the SDK's start/stop lifecycle events. Each layout report hops to the UI thread and
 * is compared with the cached isOpen, so callbacks run only when the state flips. A newly
 * registered callback is replayed the last known state at once. Separate reflective and
 * system-property probes check vendor foldable flags.
 */
package com.milavia.sdk.base.utils

import android.annotation.SuppressLint
import androidx.core.util.Consumer
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import com.milavia.sdk.base.FunSdk
import com.milavia.sdk.base.interfaces.ICommonCallback
import com.milavia.sdk.base.lifecycle.FunLifecycle
import com.milavia.sdk.base.log.FunLog
import com.milavia.sdk.base.utils.thread.ThreadUtil

class FPFoldUtil private constructor() {
    companion object {
        /**
         * Created lazily by the synchronized getInstance, so concurrent first calls get the same
         * object.
         */
        private var instance: FPFoldUtil? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FPFoldUtil {
            if (instance == null) {
                instance = FPFoldUtil()
            }
            return instance!!
        }

    }

    private var windowInfoTracker: WindowInfoTrackerCallbackAdapter? = null
    /**
     * Keyed by caller-chosen strings: registering an existing key replaces its callback. Guarded
     * by lock.
     */
    private val callbacks = mutableMapOf<String, ICommonCallback<Boolean>>()
    private val lock = Any()
    /**
     * Null until the first layout report; afterwards the last state sent, used to skip duplicate
     * notifications.
     */
    private var isOpen: Boolean? = null

    fun init() {
        if (!hasAndroidxWindow()) {
            return
        }
        if (windowInfoTracker != null) {
            return
        }
        // Without an activity no tracker is created, so a later init call can still set things up.
        val activity = FunSdk.getActivity() ?: return
        windowInfoTracker = WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(activity))
        // One listener instance, so onStopped removes the same listener that onStarted added
        val consumer = Consumer<WindowLayoutInfo> { newLayoutInfo ->
            ThreadUtil.runOnUI {
                // Any FoldingFeature counts as open, whatever its state or orientation; a report
                // with none counts as closed.
                for (displayFeature in newLayoutInfo.displayFeatures) {
                    if (displayFeature is FoldingFeature) {
                        // Repeated reports of the same state are dropped, e.g. two reports with a
                        // fold notify callbacks once.
                        if (isOpen == true) {
                            return@runOnUI
                        }
                        isOpen = true
                        FunLog.e("检测到有打开的折叠屏")
                        onChanged(isOpen!!)
                        return@runOnUI
                    }
                }
                if (isOpen == false) {
                    return@runOnUI
                }
                isOpen = false
                FunLog.e("未检测到有打开的折叠屏")
                onChanged(isOpen!!)
            }
        }
        val lifecycleCallback = object : FunLifecycle.LifecycleCallback() {
            override fun onStarted() {
                super.onStarted()
                // Runnable::run delivers on the reporting thread; the consumer itself moves the
                // work to the UI thread.
                windowInfoTracker?.addWindowLayoutInfoListener(activity, Runnable::run, consumer)
            }

            override fun onStopped() {
                super.onStopped()
                windowInfoTracker?.removeWindowLayoutInfoListener(consumer)
            }
        }
        // Attaches the listener immediately instead of waiting for the next start event.
        lifecycleCallback.onStarted()
        FunSdk.registerLifecycleCallback(this, lifecycleCallback)
    }

    private fun hasAndroidxWindow(): Boolean {
        var hasLib = false
        try {
            // Any Throwable from the lookup, such as a missing class, leaves the result false.
            val cls = Class.forName("androidx.window.java.layout.WindowInfoTrackerCallbackAdapter")
            hasLib = cls != null
        } catch (throwable: Throwable) {
        }
        return hasLib
    }


    private fun onChanged(isOpen: Boolean) {
        // Copies the callbacks under the lock, so a callback may register or unregister during
        // dispatch. A failing callback is logged and does not stop the rest.
        val list = synchronized(lock) {
            callbacks.values.toMutableList()
        }
        list.forEach { callback -> runCatching { callback.callback(isOpen) }.onFailure { FunLog.e("ICommonCallback callback exception", it) } }
    }

    fun registerCallback(key: String, callback: ICommonCallback<Boolean>) {
        if(!hasAndroidxWindow()){
            return
        }
        synchronized(lock) {
            callbacks[key] = callback
        }
        // Replays the cached state straight away, outside the lock. Unlike onChanged, an exception
        // here reaches the caller.
        if (isOpen != null) {
            callback.callback(isOpen!!)
        }
    }

    @Synchronized
    fun unRegisterCallback(key: String) {
        // Removal is not gated on the library check, and an unknown key is ignored.
        synchronized(lock) {
            callbacks.remove(key)
        }
    }

    private fun isTableTopPosture(foldFeature: FoldingFeature?): Boolean {
        // True only for a half-opened fold with a horizontal hinge; a null feature gives false.
        return (foldFeature?.state == FoldingFeature.State.HALF_OPENED &&
                foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL)
    }

    private fun isBookPosture(foldFeature: FoldingFeature?): Boolean {
        return foldFeature?.state == FoldingFeature.State.HALF_OPENED &&
                foldFeature.orientation == FoldingFeature.Orientation.VERTICAL
    }

    @SuppressLint("PrivateApi")
    private fun isVivoFold(): Boolean {
        try {
            // Calls the static getDeviceType by reflection. True only when it returns the string
            // "foldable"; any exception gives false.
            val cls = Class.forName("android.util.FtDeviceInfo")
            val method = cls?.getMethod("getDeviceType")
            val deviceType = method?.invoke(cls)
            FunLog.d("fold", "getDeviceType=$deviceType")
            return "foldable" == deviceType
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    @SuppressLint("PrivateApi")
    fun isOPPOFold(): Boolean {
        var isFold = false
        try {
            val cl = Class.forName("com.oplus.content.OplusFeatureConfigManager")
            // Gets the manager singleton and queries the fold feature flag. Non-Boolean results
            // and exceptions both leave false.
            val configManager = cl.getMethod("getInstance").invoke(null)
            val hasFeature = cl.getDeclaredMethod("hasFeature", String::class.java)
                .invoke(configManager, "oplus.hardware.type.fold")
            if (hasFeature is Boolean) {
                isFold = hasFeature
            }
        } catch (e: Exception) {
        }
        return isFold
    }


    fun isMiFold(): Boolean {
        // True only when the property reads exactly 2; an unset property falls back to 0 and gives
        // false.
        return SystemProperties.getInt("persist.sys.muiltdisplay_type", 0) == 2
    }
}
