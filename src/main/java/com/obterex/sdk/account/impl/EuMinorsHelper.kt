/*
 * Runs an age-confirmation dialog flow and stores its result per content string. doCheckAge shows
 * a confirm view. A null answer passes null on, and a yes stores is_adult=1. A no opens a send
 * view, whose yes stores child_finish_valid=1. getCacheByContent reads those results back, and
 * clearViewCache empties the store.
 */
package com.obterex.sdk.account.impl

import com.milavia.sdk.base.FunSdk
import com.milavia.sdk.base.interfaces.ICommonCallback
import com.milavia.sdk.base.utils.FunJson
import com.milavia.sdk.base.utils.FunViewManager
import com.obterex.sdk.account.view.EuMinorsConfirmView
import com.obterex.sdk.account.view.EuMinorsSendView
import org.json.JSONObject

class EuMinorsHelper {

    /**
     * One JSON result per content string. A later check for the same content overwrites the
     * earlier one.
     */
    private val resetCodeCache: MutableMap<String, JSONObject> = mutableMapOf()


    companion object {
        private var helper: EuMinorsHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): EuMinorsHelper {
            if (helper == null) {
                helper = EuMinorsHelper()
            }
            checkNotNull(helper)
            return helper!!
        }
    }

    fun doCheckAge(bindType: Int, content: String, csc: String, tipMsg: String, listener: ICommonCallback<JSONObject>?) {
        EuMinorsConfirmView(FunSdk.getActivity(), true, tipMsg).apply {
            setConfirmCallback { b ->
                if (b == null) {
                    // A null answer reaches the listener as null and caches nothing.
                    listener?.callback(null)
                } else if (b == true) {//成年人
                    resetCodeCache[content] = JSONObject().also {
                        FunJson.put(it, "is_adult", 1)
                    }
                    // The listener receives the object held in the cache, not a copy.
                    listener?.callback(resetCodeCache[content])
                } else {//未成年
                    EuMinorsSendView(FunSdk.getActivity(), true, bindType, content, csc).apply {
                        setConfirmCallback { b ->
                            if (b == true) {
                                resetCodeCache[content] = JSONObject().also {
                                    FunJson.put(it, "child_finish_valid", 1)
                                }
                                listener?.callback(resetCodeCache[content])
                            }
                        }
                        FunViewManager.showView(this)
                    }
                }
            }
            FunViewManager.showView(this)
        }
    }

    fun closeAllView() {
        // Closes views by group and name pairs; both confirm and send views are covered.
        FunViewManager.closeView("fp-user-center", "EuMinorsConfirmView")
        FunViewManager.closeView("fp-user-center", "EuMinorsSendView")
    }

    fun getCacheByContent(content: String): JSONObject {
        // Returns a new empty object when there is no entry, so callers never get null.
        return resetCodeCache[content] ?: JSONObject()
    }

    fun clearViewCache() {
        resetCodeCache.clear()
    }


}
