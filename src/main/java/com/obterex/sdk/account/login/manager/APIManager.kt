package com.obterex.sdk.account.login.manager

import com.obterex.sdk.account.api.FPAccountAPI
import com.obterex.sdk.account.bean.FPResult
import com.obterex.sdk.account.impl.EuMinorsHelper
import com.obterex.sdk.account.presenter.FPLoadingView
import com.obterex.sdk.account.utils.FPToast
import org.json.JSONObject

class APIManager {

    companion object {
        /**
         * Lazily created, and only through the synchronized getInstance, so every caller shares
         * one instance.
         */
        private var helper: APIManager? = null
        @JvmStatic
        @Synchronized
        fun getInstance(): APIManager {
            if (helper == null) {
                helper = APIManager()
            }
            return helper!!
        }
    }

    /**
     * send a code to server
     * @param loginType e.g LoginType.EMAIL
     * @param content e.g email_address or telephone_number
     * @param fpCallback sendCode's result than be callback
     */
    fun sendCode(
        loginType: Int, content: String, csc: String, codeType: Int,
        fpCallback: FPAccountAPI.ApiCallback<String>
    ) {
        // Delegates with closeView set to true, so a successful send closes all views.
        sendCode(loginType, content, csc, codeType, true, fpCallback)
    }

    /**
     * send a code to server
     * @param loginType e.g LoginType.EMAIL
     * @param content e.g email_address or telephone_number
     * @param closeView Whether closeAllView after a successful send
     * @param fpCallback sendCode's result than be callback
     */
    fun sendCode(
        loginType: Int, content: String, csc: String, codeType: Int, closeView: Boolean = true,
        fpCallback: FPAccountAPI.ApiCallback<String>
    ) {
        // Uses the cached info for this content as ext, so a repeated send after an age check
        // sends the same extra data again.
        sendCode(
            loginType, content, csc, codeType, fpCallback, closeView, EuMinorsHelper.getInstance().getCacheByContent(content)
        )
    }

    /**
     * send a code to server
     * @param loginType e.g LoginType.EMAIL
     * @param content e.g email_address or telephone_number
     * @param fpCallback sendCode's result than be callback
     * @param closeView Whether closeAllView after a successful send
     * @param ext ext infomation
     */
    private fun sendCode(
        loginType: Int, content: String, csc: String, codeType: Int,
        fpCallback: FPAccountAPI.ApiCallback<String>, closeView: Boolean = true, ext: JSONObject = JSONObject()
    ) {
        FPAccountAPI.sendCode(
            loginType,
            content,
            csc,
            codeType,
            ext,
            object : FPAccountAPI.ApiCallback<String> {
                override fun onResult(result: FPResult<String>?) {
                    // 120001 means the server asks for an age check before it sends a code. Any
                    // other result, null included, goes straight to the caller.
                    if (null != result && result.code == 120001) {
                        val tip = result.msg
                        // doCheckAge hands back the extra data to resend with, or null when the
                        // check ends without any.
                        EuMinorsHelper.getInstance().doCheckAge(loginType, content, csc, tip) { ext2 ->
                            if (null == ext2) {
                                // On a cancelled check, views and the view cache are cleared, and
                                // the caller gets Int.MIN_VALUE with an empty message so it can
                                // tell this case from server codes.
                                EuMinorsHelper.getInstance().closeAllView()
                                EuMinorsHelper.getInstance().clearViewCache()
                                fpCallback.onResult(FPResult(Int.MIN_VALUE, ""))
                                return@doCheckAge
                            }
                            // The loading view is shown before each resend and dismissed as its
                            // result arrives, so every show is paired with one dismiss.
                            FPLoadingView.showView()
                            FPAccountAPI.sendCode(loginType, content, csc, codeType, ext2,
                                object: FPAccountAPI.ApiCallback<String> {
                                    override fun onResult(result: FPResult<String>) {
                                        FPLoadingView.dismissView()
                                        when (result.code) {
                                            0 -> {
                                                if (closeView) {
                                                    EuMinorsHelper.getInstance().closeAllView()
                                                }
                                                fpCallback.onResult(result)
                                            }
                                            // 110011 asks for a captcha. After it is solved, the
                                            // same request is sent again with the same callback,
                                            // so a second 110011 loops back here.
                                            110011 -> {
                                                // verify security code captcha
                                                UIManager.getInstance().showEmptySmCaptchaView {
                                                    FPLoadingView.showView()
                                                    FPAccountAPI.sendCode(loginType, content, csc, codeType, ext2, this)
                                                }
                                            }
                                            else -> {
                                                FPToast.show(result.msg, false)
                                                fpCallback.onResult(result)
                                            }
                                        }
                                    }
                                })
                        }
                    } else {
                        fpCallback.onResult(result)
                    }
                }
            }
        )
    }

}
