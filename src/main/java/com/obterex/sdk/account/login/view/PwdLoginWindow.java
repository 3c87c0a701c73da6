/*
 * Builds a modal password-login panel in code and passes the entered credentials, or a chosen
 * third-party login type, to an OnPwdListener. The constructor lays out a dimmed full-screen
 * backdrop with a centered card. The card holds a toolbar, account and password fields, a login
 * button, an OR divider, a third-party login row, and an agreement checkbox with tappable policy
 * links. The agreement flag isChecked is read from the UIManager singleton and written back to it,
 * and it gates both the login button and the WECHAT third-party entry. The text watchers and the
 * checkbox both call refreshNextOnClick, which restyles the button and swaps its press animation.
 * login() validates the input, calls the listener and then stops the button.
 */
package com.obterex.sdk.account.login.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.login.base.BaseView;
import com.obterex.sdk.account.login.base.ButtonView;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.listener.OnPwdListener;
import com.obterex.sdk.account.login.manager.UIManager;
import com.obterex.sdk.account.login.widget.ShadowViewCard3;
import com.obterex.sdk.account.login.widget.ThirdView;
import com.obterex.sdk.account.login.widget.ToolbarView;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.utils.FPHelper;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.img_loader.ImgLoader;

import java.util.List;

public class PwdLoginWindow extends BaseView<PwdLoginWindow> {

    /**
     * Receives both password and third-party login requests. It is set through
     * setOnPwdLoginListener after construction; the constructor only registers callbacks that read
     * it later.
     */
    private OnPwdListener onPwdLoginListener;
    private EditText etUser;
    private EditText etPass;
    /**
     * Whether the password is shown in plain text. It starts false, which matches the closed-eye
     * icon from createEye and the masked input type from createPassword.
     */
    private boolean isEye;
    /**
     * Agreement state, seeded from UIManager so that windows sharing the singleton see the same
     * choice. refreshCheckedView keeps the field and the singleton in step.
     */
    private boolean isChecked;
    /**
     * Kept as a field because login and refreshNextOnClick change its color, touch animation and
     * stop state after construction.
     */
    private ButtonView nextView;
    private static final String PAGE_ID = "fp-PwdLoginWindow";

    public PwdLoginWindow(Context context, List<Constant.LoginType> successLoginList) {
        super(context);
        setGroupAndViewId("fp-user-center", PAGE_ID);
        // Read before any view is built, because the checkbox icon and the WECHAT guard further
        // down both depend on it.
        isChecked = UIManager.getInstance().isCheck();
        setBackgroundColor(Color.parseColor("#7D000000"));
        // body
        RelativeLayout rlBody = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realSize(640), realSize(640));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(getSizeAdapter().realSize(30));
        gd.setColor(Color.WHITE);
        gd.setStroke(getSizeAdapter().realSize(30), Color.WHITE);
        rlBody.setBackground(gd);
        addView(rlBody, lp);

        ToolbarView toolbarView = new ToolbarView(getContext(), "登录", getSizeAdapter(), false, false);
        toolbarView.setId(FunResUtil.generateViewId());
        rlBody.addView(toolbarView);

        // input user
        ShadowViewCard3 ll_user = new ShadowViewCard3(context);
        // Rows are stacked with BELOW rules that refer to the previous view's id, so every anchor
        // view needs its id set before the next row's layout params use it.
        ll_user.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lp_user = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80));
        lp_user.addRule(RelativeLayout.BELOW, toolbarView.getId());
        lp_user.setMargins(realSize(60), 0, realSize(60), 0);
        rlBody.addView(ll_user, lp_user);

        etUser = createInput(context);
        etUser.setId(FunResUtil.generateViewId());
        etUser.setSingleLine(true);
        etUser.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ll_user.addView(etUser, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80)));

        // input pwd
        ShadowViewCard3 ll_pass = new ShadowViewCard3(context);
        ll_pass.setId(FunResUtil.generateViewId());
        RelativeLayout.LayoutParams lp_pass = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80));
        lp_pass.addRule(RelativeLayout.BELOW, ll_user.getId());
        lp_pass.setMargins(realSize(60), realSize(20), realSize(60), 0);
        rlBody.addView(ll_pass, lp_pass);

        etPass = createPassword(context);
        etPass.setId(FunResUtil.generateViewId());
        etPass.setSingleLine(true);
        etPass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        ll_pass.addView(etPass, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80)));

        //密码可见性按钮
        ImageView iv_eye = createEye();
        RelativeLayout.LayoutParams eye_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        eye_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        eye_params.addRule(RelativeLayout.ALIGN_PARENT_END);
        // Vertically centered and aligned to the end of the password card, so the eye sits over
        // the right edge of the field.
        ll_pass.addView(iv_eye, eye_params);
        iv_eye.setOnClickListener(v -> {
            isEye = !isEye;
            if (isEye) {
                ImgLoader.load("android_asset://fp_res/fp__login_eye_true.png").into(iv_eye);
                // Both modes are text; the two branches must stay paired with their icons.
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                ImgLoader.load("android_asset://fp_res/fp__login_eye_false.png").into(iv_eye);
                etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            // Moves the cursor to the end, because switching the input type can reset it and the
            // caret would otherwise jump away from where the user was typing.
            etPass.setSelection(etPass.getText().toString().length());
        });

        // Starts in the inactive color. No touch-scale listener is attached until
        // refreshNextOnClick first runs on a text or checkbox change.
        nextView = new ButtonView(context, FunResUtil.getString("fp_account_ui__login"), getSizeAdapter());
        nextView.setId(FunResUtil.generateViewId());
        nextView.setTextColor(Color.parseColor("#FFFFAD80"));
        RelativeLayout.LayoutParams regParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80));
        regParams.addRule(RelativeLayout.BELOW, ll_pass.getId());
        regParams.setMargins(realSize(60), realSize(40), realSize(60), 0);

        rlBody.addView(nextView, regParams);
        // Taps are not blocked by the inactive style, so login repeats the agreement and
        // empty-field checks itself.
        nextView.setOnButtonClickListener(v -> {
            login();
        });

        etUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit of either field, so the button's look follows the current
                // inputs.
                refreshNextOnClick();
            }
        });

        etPass.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshNextOnClick();
            }
        });

        LinearLayout third_head = new LinearLayout(context);
        third_head.setId(FunResUtil.generateViewId());
        third_head.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams third_head_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        third_head_params.addRule(RelativeLayout.BELOW, nextView.getId());
        third_head_params.setMargins(realSize(40), realSize(15), realSize(40), 0);
        rlBody.addView(third_head, third_head_params);

        View left_view = new View(context);
        left_view.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams left_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, realSize(1));
        // Both lines get weight 1 with the same width spec, so they come out equal in width on
        // either side of the OR label.
        left_params.weight = 1;
        left_params.setMarginEnd(realSize(34));
        third_head.addView(left_view, left_params);

        TextView tvOr = new TextView(context);
        tvOr.setText("OR");
        tvOr.setTextColor(Color.parseColor("#FFC3C3C5"));
        tvOr.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSize(15));
        third_head.addView(tvOr);

        View right_view = new View(context);
        right_view.setBackgroundColor(Color.parseColor("#FFE1E1E1"));
        LinearLayout.LayoutParams right_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, realSize(1));
        right_params.weight = 1;
        right_params.setMarginStart(realSize(34));
        third_head.addView(right_view, right_params);

        ThirdView thirdView = new ThirdView();
        // Passes the body container and the divider's id. The checkbox row below anchors to
        // thirdView.getId(), so createView has to run before that rule is built.
        thirdView.createView(context, rlBody, third_head.getId());
        thirdView.setOnThirdViewListener(type -> {
            // Only WECHAT requires the agreement here; other types go straight to the fast-click
            // check. onPwdLoginListener must already be set by the time any entry is tapped.
            if (!isChecked && type == Constant.LoginType.KEY_LOGIN_TYPE_WECHAT) {
                FPToast.show(FunResUtil.getString("fp_account_ui__non_agreement_toast"), false);
                return;
            }
            if (FPClickUtils.isFastClick()) {
                FunLog.e("[PwdLoginWindow] fast click");
                return;
            }
            onPwdLoginListener.onThirdLogin(type);
        });
        thirdView.addThirds(successLoginList,Gravity.CENTER);

        RelativeLayout rlCheck = new RelativeLayout(context);
        RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        checkParams.addRule(RelativeLayout.BELOW, thirdView.getId());
        checkParams.topMargin = realSize(28);
        checkParams.setMarginStart(realSize(60));
        rlBody.addView(rlCheck, checkParams);

        final ImageView checked_iv = new ImageView(context);
        checked_iv.setId(FunResUtil.generateViewId());
        checked_iv.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams checked_iv_params = new RelativeLayout.LayoutParams(realSize(34), realSize(34));
        rlCheck.addView(checked_iv, checked_iv_params);

        // The icon shows the seeded state; later taps go through refreshCheckedView, which also
        // updates UIManager.
        if (isChecked) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(checked_iv);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(checked_iv);
        }
        checked_iv.setOnClickListener(v -> refreshCheckedView(checked_iv));

        TextView text = new TextView(context);
        text.setTextColor(Color.parseColor("#FF999999"));
        setPrivacyText(text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(24));
        text.setIncludeFontPadding(false);
        text.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams text_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        text_params.setMarginStart(realSize(18));
        text_params.topMargin = realSize(2);
        text_params.bottomMargin = realSize(40);
        text_params.addRule(RelativeLayout.END_OF, checked_iv.getId());
        rlCheck.addView(text, text_params);

        etPass.setOnEditorActionListener((v, actionId, event) -> {
            // IME_ACTION_DONE is the action the password field requests, so
            // this branch runs when the keyboard's done key is pressed; any other action falls
            // through and returns false so the system handles it.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyBoard(etPass);
                // Re-applies the input type that matches the current eye state, together with its
                // icon, and puts the cursor back at the end. This mirrors the eye toggle but does
                // not flip isEye.
                if (isEye) {
                    ImgLoader.load("android_asset://fp_res/fp__login_eye_true.png").into(iv_eye);
                    etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    ImgLoader.load("android_asset://fp_res/fp__login_eye_false.png").into(iv_eye);
                    etPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                etPass.setSelection(etPass.getText().toString().length());
                // Consumes the done action after hiding the keyboard.
                return true;
            }
            return false;
        });
        // With this config flag on, the row is made INVISIBLE rather than GONE, so it still takes
        // up its space in the card. isChecked keeps its seeded value and still gates login.
        if (ConfigManager.getInstance().isCnBanShu()) {
            rlCheck.setVisibility(INVISIBLE);
        }
    }

    /**
     * Every path ends with nextView.stop(): at once when a check fails, or 5 seconds after a
     * request is forwarded. Checks run in a fixed order: agreement, then the fast-click throttle,
     * then empty fields. Because of that order, an unchecked agreement shows its toast even on
     * rapid taps.
     */
    private void login() {
        hideKeyBoard(etPass);
        if (!isChecked) {
            FPToast.show(FunResUtil.getString("fp_account_ui__non_agreement_toast"), false);
            nextView.stop();
            return;
        }
        if (FPClickUtils.isFastClick()) {
            nextView.stop();
            FunLog.e("[EmailLoginView|getCode] fast click");
            return;
        }
        // The fields are checked as raw text. A single space counts as non-empty and is passed on
        // untrimmed.
        if (TextUtils.isEmpty(etUser.getText().toString()) || TextUtils.isEmpty(etPass.getText().toString())) {
            nextView.stop();
            FPToast.show(FunResUtil.getString("fp_account_ui__username_pwd_error"), false);
            return;
        }

        // If no listener is set, nothing is sent, but the button still stops after the delay.
        if (onPwdLoginListener != null) {
            onPwdLoginListener.onPwdLogin(etUser.getText().toString(), etPass.getText().toString());

        }
        // The stop is timed rather than tied to the login result. The button stops 5000 ms after
        // the call whether or not the listener has finished.
        this.postDelayed(() -> {
            nextView.stop();
        }, 5000);
    }

    /**
     * The button is active only when the agreement is checked and both fields hold text. For
     * example, user "a" with an empty password gives the orange color and scale 1.0 over 0 ms, so
     * the button does not shrink on press.
     */
    private void refreshNextOnClick() {
        if (nextView == null) {
            return;
        }
        if (!isChecked || etUser.getText().toString().isEmpty()
                || etPass.getText().toString().isEmpty()) {
            nextView.setTextColor(Color.parseColor("#FFFFAD80"));
            addClickScale(nextView, 1.0f, 0);
        } else {
            nextView.setTextColor(Color.parseColor("#FFFFFFFF"));
            addClickScale(nextView, 0.95f, 150);
        }
    }

    private void setPrivacyText(TextView textView) {
        // Each of the two link phrases is looked up inside the full note and gets a span only if
        // it occurs there. If a translation words a phrase differently, that phrase stays plain
        // text.
        String mTotalText = FunResUtil.getString("fp_account_ui__user_agreement_note");
        String mPrivacyPolicyText = FunResUtil.getString("fp_account_ui__privacy_note");
        String mUserAgreementText = FunResUtil.getString("fp_account_ui__privacy_user_note");
        SpannableString spannableString = new SpannableString(mTotalText);
        ClickableSpan privacyPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FPHelper.openPrivacyAgreement(getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#FF668ECE"));
                ds.setUnderlineText(false);
            }
        };
        try {
            // indexOf finds only the first match; for example, a 6-character phrase found at 10 is
            // spanned from 10 to 16. EXCLUSIVE_INCLUSIVE lets text inserted at the end of the
            // phrase join the span, but not text inserted at its start.
            int privacySub = mTotalText.indexOf(mPrivacyPolicyText);
            // Index 0 is accepted too, as for the user-agreement phrase below.
            if (privacySub > -1)
                spannableString.setSpan(privacyPolicyClick, privacySub, privacySub + mPrivacyPolicyText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        ClickableSpan userAgreementPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                FPHelper.openUserAgreement(getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#FF668ECE"));
                ds.setUnderlineText(false);
            }
        };
        try {
            int userPrivacySub = mTotalText.indexOf(mUserAgreementText);
            if (userPrivacySub > -1)
                spannableString.setSpan(userAgreementPolicyClick, userPrivacySub, userPrivacySub + mUserAgreementText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Without LinkMovementMethod the ClickableSpans would draw in link color but would not
        // receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString);
    }

    /**
     * Flips the flag and saves it to UIManager so other windows see the same choice. It then swaps
     * the icon and restyles the login button for the new state.
     */
    private void refreshCheckedView(ImageView v) {
        isChecked = !isChecked;
        UIManager.getInstance().setCheck(isChecked);
        if (isChecked) {
            ImgLoader.load("android_asset://fp_res/fp__checked_true.png").into(v);
        } else {
            ImgLoader.load("android_asset://fp_res/fp__checked_false.png").into(v);
        }
        refreshNextOnClick();
    }

    /**
     * setOnTouchListener replaces any earlier listener, so each refresh swaps the animation
     * instead of stacking listeners. Returning false leaves the event unconsumed, so the view
     * still handles the tap itself.
     */
    private void addClickScale(View v, float finalScale, long duration) {
        if (v == null) {
            return;
        }
        v.setOnTouchListener((v1, event) -> {
            switch (event.getAction()) {
                // ACTION_CANCEL is handled together with ACTION_UP, so a press that is interrupted
                // still scales back to 1.
                case MotionEvent.ACTION_DOWN:
                    v1.animate().scaleX(finalScale).scaleY(finalScale)
                            .setDuration(duration).start();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    v1.animate().scaleX(1f).scaleY(1f).setDuration(duration)
                            .start();
                    break;
            }
            return false;
        });
    }

    /**
     * The constructor sets the id, single-line mode and IME options again after this returns, and
     * its values replace the ones set here.
     */
    private EditText createInput(Context context) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(realSize(20));
        gd.setColor(Color.parseColor("#FFFFFFFF"));

        EditText editText = new EditText(context);
        editText.setId(FunResUtil.generateViewId());
        editText.setSingleLine();
        editText.setBackground(gd);
        editText.setHintTextColor(Color.parseColor("#FF999999"));
        editText.setPadding(realSize(30), 0, realSize(30), 0);
        editText.setTextColor(Color.parseColor("#FF001111"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        editText.setHint(FunResUtil.getString("fp_account_ui__input_account_hint"));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return editText;
    }

    private EditText createPassword(Context context) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(realSize(20));
        gd.setColor(Color.parseColor("#FFFFFFFF"));

        EditText editText = new EditText(context);
        editText.setId(FunResUtil.generateViewId());
        editText.setSingleLine();
        editText.setBackground(gd);
        editText.setHintTextColor(Color.parseColor("#FF999999"));
        // Relative end padding of 80 leaves room for the eye icon aligned to the card's end. Typed
        // text stops short of the icon in both left-to-right and right-to-left layouts.
        editText.setPaddingRelative(realSize(30), 0, realSize(80), 0);
        editText.setTextColor(Color.parseColor("#FF001111"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        editText.setHint(FunResUtil.getString("fp_account_ui__input_pwd_hint"));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Masked by default, which matches isEye being false and the closed-eye icon loaded in
        // createEye.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return editText;
    }

    private ImageView createEye() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        int len = realSize(16);
        // Equal padding on every side enlarges the view, and with it the tap area, around the
        // icon.
        imageView.setPadding(len, len, len, len);
        ImgLoader.load("android_asset://fp_res/fp__login_eye_false.png").into(imageView);
        return imageView;
    }

    /**
     * Must be called before the user can tap a third-party entry. The password path skips the call
     * when the listener is missing.
     */
    public void setOnPwdLoginListener(OnPwdListener onPwdLoginListener) {
        this.onPwdLoginListener = onPwdLoginListener;
    }

}
