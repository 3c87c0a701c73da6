/*
 * Collects a parent's email address, asks the account API to send a message to it, and then
 * switches to a confirm page that shows the address and a confirm button. Two sub-layouts are
 * built the first time each is needed and are then only swapped by visibility. The toolbar's back
 * action returns from the confirm page to the send page, and from the send page it closes the
 * view. Each layout's tag holds behaviour that showConfirm runs on every switch: the send layout's
 * Runnable starts a 60-second countdown that locks the send button, and the confirm layout's
 * callback writes the address into its text. The countdown is cancelled when the view is detached,
 * and the confirm button reports true through the callback set by setConfirmCallback.
 */
package com.obterex.sdk.account.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.CountDownTimer
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.milavia.sdk.base.interfaces.ICommonCallback
import com.milavia.sdk.base.utils.FunResUtil
import com.milavia.sdk.base.utils.FunViewManager
import com.obterex.sdk.account.api.FPAccountAPI
import com.obterex.sdk.account.impl.SMCaptchaManager
import com.obterex.sdk.account.presenter.FPLoadingView
import com.obterex.sdk.account.utils.AccountLangUtil
import com.obterex.sdk.account.utils.DensityUtils
import com.obterex.sdk.account.utils.FPToast
import com.obterex.sdk.account.view.base.IBackContentView
import com.obterex.sdk.account.view.widget.ToolbarView

import kg.sdk.obterex_account.R

/**
 * bindType, email and csc are not used for display; they are forwarded unchanged to
 * sendEuMinorsParent together with the address the user types.
 */
class EuMinorsSendView(context: Context, isSlogan: Boolean, val bindType : Int, val email : String, val csc : String) : IBackContentView<EuMinorsSendView>(context, isSlogan) {

    companion object {
        const val VIEW_TAG = "EuMinorsSendView"
    }

    /**
     * sendLayout is null until showSendCode first runs, and confirmLayout is null until the first
     * successful send.
     */
    private var sendLayout : RelativeLayout? = null
    private var confirmLayout : RelativeLayout? = null
    private var confirmCallback : ICommonCallback<Boolean>? = null
    /**
     * Holds the timer most recently started by the send layout's Runnable, so that onDetached can
     * cancel it.
     */
    private var countDown : CountDownTimer? = null

    override fun initView(isSlogan: Boolean) {
        super.initView(isSlogan)
        val titleView = ToolbarView(context, AccountLangUtil.getString("eu_send_title"), sizeAdapter, true, true)
        titleView.setOnBackListener(ToolbarView.OnBackListener {
            // Before any successful send, confirmLayout is null, so this comparison is false and
            // back closes the page.
            if (confirmLayout?.visibility == VISIBLE) {
                showSendCode()
            } else {
                closeCurrentView()
            }
        })
        titleView.setOnClosedListener(ToolbarView.OnClosedListener {
            FunViewManager.closeAllView("fp-user-center")
        })
        titleView.id = FunResUtil.generateViewId()
        contentLayout.addView(titleView)
        showSendCode()
    }

    private fun showSendCode() {
        // The views are built once; later calls skip this block and only toggle visibility, so the
        // typed address and any running countdown survive a trip to the confirm page and back.
        if (sendLayout == null) {
            sendLayout = RelativeLayout(context)
            val mTvMessage : TextView = LayoutInflater.from(context).inflate(R.layout.fp__account_textview, contentLayout, false) as TextView
            mTvMessage.id = FunResUtil.generateViewId()
            mTvMessage.text = AccountLangUtil.getString("eu_send_content")
            mTvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX , realSizeF(30f))
            mTvMessage.setTextColor(Color.parseColor("#FF303030"))
            // The line cap is 5 in landscape and 12 in portrait; longer text scrolls inside the
            // view through the ScrollingMovementMethod set below.
            if(isLandscape) {
                mTvMessage.maxLines = 5
            } else {
                mTvMessage.maxLines = 12
            }
            mTvMessage.isVerticalScrollBarEnabled = true
            mTvMessage.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
            mTvMessage.movementMethod = ScrollingMovementMethod()
            mTvMessage.isScrollbarFadingEnabled = false
            mTvMessage.isSelected = true
            mTvMessage.isFocusable = true
            mTvMessage.isFocusableInTouchMode = true
            mTvMessage.requestFocus()
            mTvMessage.requestFocusFromTouch();
            // The thumb drawable setter is available only from API 29 (Q).
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                mTvMessage.verticalScrollbarThumbDrawable = ColorDrawable(Color.GRAY)
            }
            val pTip : RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = realSize(55f)
            pTip.setMargins(margin, realSize(155f), margin, 0)
            mTvMessage.layoutParams = pTip
            sendLayout?.addView(mTvMessage)
            val mEtEmail = EditText(context)
            mEtEmail.id = FunResUtil.generateViewId()
            mEtEmail.setSingleLine(true)
            mEtEmail.gravity = Gravity.START
            mEtEmail.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            mEtEmail.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_FULLSCREEN
            mEtEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(30f))
            mEtEmail.hint = DensityUtils.autoFitText(mEtEmail, AccountLangUtil.getString("eu_send_hint"), realSizeF(590f))
            mEtEmail.setHintTextColor(Color.parseColor("#FF999999"))
            val editDrawable = GradientDrawable()
            editDrawable.shape = GradientDrawable.RECTANGLE
            editDrawable.cornerRadius = realSizeF(20f)
            editDrawable.setColor(Color.parseColor("#FFFFFFFF"))
            mEtEmail.background = editDrawable
            mEtEmail.setPadding(realSize(8f), mEtEmail.paddingTop, realSize(8f), mEtEmail.paddingBottom)
            val pEmail : RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The email field sits below the message, and the send button and countdown label are
            // both anchored below the field's id.
            pEmail.addRule(RelativeLayout.BELOW, mTvMessage.id)
            pEmail.topMargin = realSize(48f)
            pEmail.marginStart = realSize(72f)
            pEmail.marginEnd = realSize(48f)
            mEtEmail.layoutParams = pEmail
            mEtEmail.imeOptions = EditorInfo.IME_ACTION_GO
            sendLayout?.addView(mEtEmail)
            val mBtnSend = TextView(context)
            mBtnSend.text = AccountLangUtil.getString("fp_account_ui__get_code")
            mBtnSend.id = FunResUtil.generateViewId()
            mBtnSend.gravity = Gravity.CENTER
            mBtnSend.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(32f))
            mBtnSend.setTextColor(Color.parseColor("#FFFFFFFF"))
            val sendDrawable = GradientDrawable()
            sendDrawable.shape = GradientDrawable.RECTANGLE
            sendDrawable.cornerRadius = realSizeF(20f)
            sendDrawable.setColor(Color.parseColor("#FFFE6917"))
            mBtnSend.background = sendDrawable
            mBtnSend.setOnClickListener {
                // The only format check is the presence of "@": "a@b" is sent, while "ab" shows
                // the email format error toast and makes no request.
                if(mEtEmail.text != null && mEtEmail.text.contains("@")) {
                    val parentEmail = mEtEmail.text.toString()
                    hideKeyBoard(mEtEmail)
                    sendEmail(parentEmail)
                } else {
                    FPToast.show(AccountLangUtil.getString("email_format_error"), false)
                }
            }
            val pSend : RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(realSize(240f), realSize(80f))
            pSend.addRule(RelativeLayout.BELOW, mEtEmail.id)
            pSend.addRule(RelativeLayout.CENTER_HORIZONTAL)
            pSend.topMargin = realSize(92f)
            mBtnSend.layoutParams = pSend
            sendLayout?.addView(mBtnSend)
            // Pressing the keyboard's GO action runs the same click path as the button, but only
            // while the button is visible. Returning true consumes the action; other actions fall
            // through with false.
            mEtEmail.setOnEditorActionListener { _, actionId, _ ->
                if ((EditorInfo.IME_ACTION_GO == actionId) && mBtnSend.visibility==VISIBLE) {
                    mBtnSend.performClick()
                    return@setOnEditorActionListener true
                }
                false
            }
            val mTvTiming = TextView(context)
            mTvTiming.id = FunResUtil.generateViewId()
            mTvTiming.gravity = Gravity.CENTER
            mTvTiming.setBackgroundColor(Color.TRANSPARENT)
            mTvTiming.setTextSize(TypedValue.COMPLEX_UNIT_PX , realSizeF(30f))
            mTvTiming.setTextColor(Color.parseColor("#FFFE6917"))
            // The countdown label and the send button share the same BELOW anchor and are both
            // centred horizontally, so the label shows in the same area as the button.
            val mTimes : RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mTimes.addRule(RelativeLayout.BELOW, mEtEmail.id)
            mTimes.addRule(RelativeLayout.CENTER_HORIZONTAL)
            mTimes.topMargin = realSize(58f)
            mTvTiming.layoutParams = mTimes
            sendLayout?.addView(mTvTiming)
            // Run when the confirm page is shown: locks the send button while counting down
            sendLayout?.tag = Runnable{
                // Both flags are cleared so the button ignores taps until onFinish sets them back.
                mBtnSend.isEnabled = false
                mBtnSend.isClickable = false
                // The timer runs for 60,000 ms and ticks every 1,000 ms.
                countDown = object : CountDownTimer(60_000L, 1_000L) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division drops the fraction: 59,400 ms remaining displays as
                        // "59s".
                        mTvTiming.text = "${millisUntilFinished / 1000}s"
                    }

                    override fun onFinish() {
                        // At the end the label is emptied and the button accepts taps again,
                        // allowing another send.
                        mTvTiming.text = ""
                        mBtnSend.isEnabled = true
                        mBtnSend.isClickable = true
                    }
                }
                countDown?.start()
            }
            contentLayout.addView(sendLayout, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        }
        // This runs on every call, including back from the confirm page, and it always leaves the
        // send layout shown and the confirm layout hidden.
        sendLayout?.visibility = VISIBLE
        confirmLayout?.visibility = GONE
    }

    /**
     * A loading view is shown for the duration of the request and dismissed first in the result
     * callback, whichever branch follows.
     */
    private fun sendEmail(pEmail: String){
        FPLoadingView.showView()
        FPAccountAPI.sendEuMinorsParent(bindType, email, pEmail, csc) { result ->
            FPLoadingView.dismissView()
            // Only data == true counts as sent; a null result or any other data value falls to the
            // code check and then to the toast.
            if (result!=null && result.data==true) {
                showConfirm(pEmail)
            } else if(result?.code == 110011) {
                SMCaptchaManager.getInstance().showSmCaptcha(context, this@EuMinorsSendView, sizeAdapter) {
                    sendEmail(pEmail)
                }
            } else {
                // The server's msg is shown as is, including when result itself is null.
                FPToast.show(result?.msg, false)
            }
        }
    }

    private fun showConfirm(email : String) {
        // The layout is built on the first successful send. On later sends it is reused, and only
        // its text and the send-side timer are renewed.
        if (confirmLayout == null) {
            confirmLayout = RelativeLayout(context)
            val tipTextView = TextView(context)
            tipTextView.id = FunResUtil.generateViewId()
            tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(30f))
            tipTextView.setTextColor(Color.parseColor("#FF303030"))
            // TEXT_DIRECTION_ANY_RTL resolves to right-to-left if the text contains any strong RTL
            // character, and to left-to-right otherwise.
            tipTextView.textDirection = View.TEXT_DIRECTION_ANY_RTL
            tipTextView.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            val pTip = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = realSize(55f)
            pTip.setMargins(margin, realSize(155f), margin, 0)
            tipTextView.layoutParams = pTip
            confirmLayout?.addView(tipTextView)

            val mBtnConfirm = TextView(context)
            mBtnConfirm.text = AccountLangUtil.getString("eu_send_confirm")
            mBtnConfirm.id = FunResUtil.generateViewId()
            mBtnConfirm.gravity = Gravity.CENTER
            mBtnConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(32f))
            mBtnConfirm.setTextColor(Color.parseColor("#FFFFFFFF"))
            val confirmDrawable = GradientDrawable()
            confirmDrawable.shape = GradientDrawable.RECTANGLE
            confirmDrawable.cornerRadius = realSizeF(20f)
            confirmDrawable.setColor(Color.parseColor("#FFFE6917"))
            mBtnConfirm.background = confirmDrawable
            val horizontal = realSize(24f)
            mBtnConfirm.setPadding(horizontal, 0, horizontal, 0)
            // The width wraps the label, with 24-unit padding on each side, so the button grows
            // with the length of the localized text.
            val pConfirm: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, realSize(80f))
            pConfirm.addRule(RelativeLayout.BELOW, tipTextView.id)
            pConfirm.addRule(RelativeLayout.CENTER_HORIZONTAL)
            pConfirm.topMargin = realSize(60f)
            mBtnConfirm.layoutParams = pConfirm
            // Confirm only reports true; the page is not closed here.
            mBtnConfirm.setOnClickListener {
                confirmCallback?.callback(true)
            }
            confirmLayout?.addView(mBtnConfirm)
            contentLayout.addView(confirmLayout)
            // Fills the confirm text with the parent's address
            confirmLayout?.tag = ICommonCallback<String> { _email ->
                tipTextView.text = String.format(AccountLangUtil.getString("eu_send_confirm_content"), _email)
            }
        }
        // The layouts are swapped first. Then the send layout's Runnable locks the send button and
        // starts the countdown, and then the confirm text is filled with this call's address, so a
        // resend shows the new address.
        sendLayout?.visibility = GONE
        confirmLayout?.visibility = VISIBLE
        (sendLayout?.tag as? Runnable)?.run()
        (confirmLayout?.tag as? ICommonCallback<String>)?.callback(email)
    }

    /**
     * Only the latest callback is kept; it is read when the confirm button is tapped.
     */
    fun setConfirmCallback(callback : ICommonCallback<Boolean>) {
        confirmCallback = callback
    }

    // The page is closed: its countdown ends with it
    override fun onDetached() {
        super.onDetached()
        // Cancelling stops any pending onTick or onFinish, so the timer no longer updates the send
        // page's views once it is detached.
        countDown?.cancel()
    }

    override fun getPageId(): String {
        return VIEW_TAG
    }
}
