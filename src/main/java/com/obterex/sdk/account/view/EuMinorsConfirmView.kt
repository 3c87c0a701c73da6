/*
 * Builds a confirmation page with a toolbar, a scrollable block showing the caller's message, and
 * a pair of yes/no buttons beneath it. The message comes in through the constructor and is placed
 * verbatim in the text view. The buttons are laid out relative to the text view's generated id.
 * The user's answer goes out through the callback set by setConfirmCallback: true for yes, false
 * for no, and null when the toolbar's back action closes the page. The click listeners read the
 * callback field only when tapped, so the callback may be set after the view is built.
 */
package com.obterex.sdk.account.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.milavia.sdk.base.interfaces.ICommonCallback
import com.milavia.sdk.base.utils.FunResUtil
import com.milavia.sdk.base.utils.FunViewManager
import com.obterex.sdk.account.utils.AccountLangUtil
import com.obterex.sdk.account.view.base.IBackContentView
import com.obterex.sdk.account.view.widget.ToolbarView

import kg.sdk.obterex_account.R

/**
 * tipMsg is shown unchanged as the body text; the page adds no formatting of its own.
 */
class EuMinorsConfirmView(context: Context, isSlogan: Boolean, private val tipMsg: String) : IBackContentView<EuMinorsConfirmView> (context, isSlogan) {

    companion object {
        const val VIEW_TAG = "EuMinorsConfirmView"
    }

    /**
     * Stays null until setConfirmCallback is called; every listener checks for null first, so
     * without a callback the taps report nothing.
     */
    private var confirmCallback : ICommonCallback<Boolean>? = null
    override fun initView(isSlogan: Boolean) {
        super.initView(isSlogan)
        val titleView = ToolbarView(context, AccountLangUtil.getString("eu_confirm_title"), sizeAdapter, true, true)
        // The page is closed before null is reported, so a receiver sees back as neither yes nor
        // no and finds the page already gone.
        titleView.setOnBackListener(ToolbarView.OnBackListener {
            closeCurrentView()
            if (confirmCallback != null) confirmCallback!!.callback(null)
        })
        titleView.setOnClosedListener(ToolbarView.OnClosedListener {
            FunViewManager.closeAllView("fp-user-center")
        })
        // A generated id is needed because RelativeLayout rules in this page refer to views by id.
        titleView.id = FunResUtil.generateViewId()
        contentLayout.addView(titleView)

        val tipView : TextView = LayoutInflater.from(context).inflate(R.layout.fp__account_textview, contentLayout, false) as TextView
        tipView.text = tipMsg
        // This id is passed to initButton, where the button row is placed BELOW it; without the id
        // that rule would have nothing to anchor to.
        tipView.id = FunResUtil.generateViewId()
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX , realSizeF(30f))
        tipView.setTextColor(Color.parseColor("#FF303030"))
        val margin = realSize(55f)
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(margin, realSize(155f), margin, 0)
        tipView.layoutParams = params
        // The line cap differs by orientation (9 in landscape, 12 in portrait); a longer message
        // does not grow the view but scrolls inside it.
        if(isLandscape) {
            tipView.maxLines = 9
        } else {
            tipView.maxLines = 12
        }
        tipView.isVerticalScrollBarEnabled = true
        tipView.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        // ScrollingMovementMethod is what lets the capped text scroll by touch; maxLines alone
        // would just cut the text off.
        tipView.movementMethod = ScrollingMovementMethod.getInstance()
        tipView.isVerticalScrollBarEnabled = true
        tipView.isSelected = true
        tipView.isFocusable = true
        tipView.isFocusableInTouchMode = true
        tipView.requestFocus()
        tipView.requestFocusFromTouch();
        // The setter for verticalScrollbarThumbDrawable exists only from API 29 (Q), so older
        // devices keep the default thumb.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            tipView.verticalScrollbarThumbDrawable = ColorDrawable(Color.GRAY)
        }
        contentLayout.addView(tipView)
        // Yes and no only report true or false; unlike back, neither closes the page, so closing
        // is left to whoever receives the answer.
        initButton(AccountLangUtil.getString("eu_confirm_yes"), AccountLangUtil.getString("eu_confirm_no"), OnClickListener {
            if (confirmCallback != null) confirmCallback!!.callback(true)
        }, OnClickListener {
            if (confirmCallback != null) confirmCallback!!.callback(false)
        }, tipView.id)
    }

    /**
     * The negative button carries the vertical placement (below the view whose id is passed, with
     * a top margin), and the positive button copies that top through ALIGN_TOP while sitting at
     * the parent's end. Changing the row's position therefore only needs the negative button's
     * rules changed.
     */
    private fun initButton(positiveStr: String, negative: String, positiveListener: OnClickListener, negativeListener: OnClickListener, id: Int) {
        val negativeBtn = TextView(context)
        negativeBtn.text = negative
        negativeBtn.setTextColor(Color.parseColor("#FFFE6917"))
        negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX , realSizeF(32f))
        negativeBtn.setOnClickListener(negativeListener)
        negativeBtn.gravity = Gravity.CENTER
        negativeBtn.id = FunResUtil.generateViewId()
        val cancelDrawable = GradientDrawable()
        cancelDrawable.shape = GradientDrawable.RECTANGLE
        cancelDrawable.cornerRadius = realSizeF(20f)
        cancelDrawable.setColor(Color.parseColor("#FFFFFFFF"))
        // Only the negative button gets a stroke; the positive one is a filled shape with no
        // border.
        cancelDrawable.setStroke(realSize(2f), Color.parseColor("#FFE7E7E7"))
        negativeBtn.background = cancelDrawable
        val cancelLp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(realSize(240f), realSize(80f))
        cancelLp.addRule(RelativeLayout.BELOW, id)
        cancelLp.marginStart = realSize(70f)
        cancelLp.topMargin = realSize(92f)
        negativeBtn.layoutParams = cancelLp
        contentLayout.addView(negativeBtn)
        val positiveBtn = TextView(context)
        positiveBtn.text = positiveStr
        positiveBtn.setTextColor(Color.parseColor("#FFFFFFFF"))
        positiveBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX , realSizeF(32f))
        positiveBtn.setOnClickListener(positiveListener)
        positiveBtn.gravity = Gravity.CENTER
        positiveBtn.id = FunResUtil.generateViewId()
        val confirmDrawable = GradientDrawable()
        confirmDrawable.shape = GradientDrawable.RECTANGLE
        confirmDrawable.cornerRadius = realSizeF(20f)
        confirmDrawable.setColor(Color.parseColor("#FFFE6917"))
        positiveBtn.background = confirmDrawable
        val confirmLp: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(realSize(240f), realSize(80f))
        confirmLp.addRule(RelativeLayout.ALIGN_TOP, negativeBtn.id)
        confirmLp.addRule(RelativeLayout.ALIGN_PARENT_END)
        confirmLp.marginEnd = realSize(60f)
        positiveBtn.layoutParams = confirmLp
        contentLayout.addView(positiveBtn)
    }

    /**
     * Replaces any earlier callback; only the latest one is called.
     */
    fun setConfirmCallback(callback : ICommonCallback<Boolean>) {
        confirmCallback = callback
    }

    /**
     * Returns the same VIEW_TAG constant that the companion object exposes.
     */
    override fun getPageId(): String {
        return VIEW_TAG
    }
}
