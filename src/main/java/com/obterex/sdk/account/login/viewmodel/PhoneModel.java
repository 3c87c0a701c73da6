/*
 * Builds a code form for phone login or for binding a phone or e-mail: PhoneModel only carries the
 * context and bind type into a PhoneWindow and shows it through FunViewManager. Get code sends a
 * code to target() and starts a one-second countdown that locks it. The main button then logs in
 * through UIManager.login or, for a bind, sends the bind through UIManager.send, stores the
 * returned user and posts the bind event. With bind type 0 the window also lists the other login
 * types and the agreement tick, shared with UIManager.
 */
package com.obterex.sdk.account.login.viewmodel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunStrUtil;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.bean.FPUser;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.login.base.BaseView;
import com.obterex.sdk.account.login.base.ButtonView;
import com.obterex.sdk.account.login.base.Constant;
import com.obterex.sdk.account.login.manager.UIManager;
import com.obterex.sdk.account.login.widget.ShadowViewCard3;
import com.obterex.sdk.account.login.widget.ThirdView;
import com.obterex.sdk.account.login.widget.ToolbarView;
import com.obterex.sdk.account.notify.EventHandler;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.utils.FPHelper;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.img_loader.ImgLoader;
import com.obterex.sdk.plugin.social.SocialFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone login: phone number (after its country code), the code the server sends to it, the
 * login button, the other login types and the agreement. The same form, for type 101 or 102,
 * binds a phone or an e-mail to the logged-in account (the user center's rows).
 */
public class PhoneModel {

    /**
     * The e-mail bind type.
     */
    public static final int TYPE_EMAIL = 102;
    /**
     * Seconds "get code" stays locked after a code was sent.
     */
    private static final int COUNTDOWN_S = 60;

    private final Context context;
    /**
     * Zero selects the login layout; any other value is sent as the bind type, and only TYPE_EMAIL
     * switches to e-mail input.
     */
    private final int bindType;

    public PhoneModel(Context context) {
        this(context, 0);
    }

    /**
     * @param bindType 101 binds a phone, 102 an e-mail; 0 is the phone login
     */
    public PhoneModel(Context context, int bindType) {
        this.context = context;
        this.bindType = bindType;
    }

    /**
     * Each call builds and shows a new window; the model keeps no reference to it.
     */
    public void onCreate() {
        FunViewManager.showView(new PhoneWindow(context, bindType));
    }

    /**
     * A full-screen dimmed view holding the form; it is cancelable only for binds, and it listens
     * for the config event only while attached.
     */
    static class PhoneWindow extends BaseView<PhoneWindow> {

        private final int bindType;
        private final boolean isEmail;
        /**
         * Seeded from UIManager and written back to it on each toggle of the tick.
         */
        private boolean isChecked;
        /**
         * Country code put before the phone number; empty when the window opened before the config
         * loaded.
         */
        private String csc;
        private TextView tvCsc;
        private EditText etTarget;
        private EditText etCode;
        private TextView tvGetCode;
        /**
         * Seconds left before get code may send again; 0 means unlocked.
         */
        private int countdown;

        PhoneWindow(Context context, int bindType) {
            super(context);
            this.bindType = bindType;
            isEmail = bindType == TYPE_EMAIL;
            setGroupAndViewId("fp-user-center", bindType == 0 ? "fp-PhoneLoginWindow" : "fp-PhoneBindWindow");
            // a bind is the user center's, which the player may leave; the login is not
            setCancelable(bindType != 0);
            isChecked = UIManager.getInstance().isCheck();
            FPConfig config = ConfigManager.getInstance().getConfig();
            // A null config leaves csc empty until configListener fills it.
            csc = config == null ? "" : config.defaultMobileCsc;
            setBackgroundColor(Color.parseColor("#7D000000"));

            RelativeLayout rlBody = new RelativeLayout(context);
            // A 640 by 640 design-unit card centred on the dimmed window.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realSize(640), realSize(640));
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(realSize(30));
            gd.setColor(Color.WHITE);
            rlBody.setBackground(gd);
            addView(rlBody, lp);

            String title = bindType == 0 ? "fp_account_ui__login" : isEmail ? "fp_account_ui__bind_email" : "fp_account_ui__bind_phone";
            ToolbarView toolbarView = new ToolbarView(context, FunResUtil.getString(title), getSizeAdapter(), false, bindType != 0);
            toolbarView.setId(FunResUtil.generateViewId());
            toolbarView.setOnClosedListener(this::closeCurrentView);
            rlBody.addView(toolbarView);

            // phone (after its country code) or e-mail
            ShadowViewCard3 cardTarget = card(rlBody, toolbarView.getId(), 0);
            // E-mail mode uses an e-mail text keyboard and no country code; phone mode uses the
            // phone keyboard after a tappable code label.
            etTarget = input(isEmail ? "fp_account_ui__input_email_hint" : "fp_account_ui__input_phone_hint",
                    isEmail ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
            RelativeLayout.LayoutParams targetParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80));
            if (!isEmail) {
                tvCsc = text(csc, Color.parseColor(com.obterex.sdk.account.view.Constant.color.COLOR_TITLE));
                tvCsc.setId(FunResUtil.generateViewId());
                tvCsc.setOnClickListener(v -> pickCsc(tvCsc));
                cardTarget.addView(tvCsc, new RelativeLayout.LayoutParams(realSize(110), realSize(80)));
                // The field starts after the 110-wide code label so the two never overlap.
                targetParams.addRule(RelativeLayout.END_OF, tvCsc.getId());
            }
            cardTarget.addView(etTarget, targetParams);

            // the code, and the button that has it sent
            ShadowViewCard3 cardCode = card(rlBody, cardTarget.getId(), 20);
            etCode = input("fp_account_ui__input_code_hint", InputType.TYPE_CLASS_NUMBER);
            // The 180 end padding keeps typed digits clear of the 170-wide get-code label aligned
            // to the card's end.
            etCode.setPaddingRelative(realSize(30), 0, realSize(180), 0);
            cardCode.addView(etCode, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80)));
            tvGetCode = text(FunResUtil.getString("fp_account_ui__get_code"), Color.parseColor(com.obterex.sdk.account.view.Constant.color.COLOR_ORANGE));
            RelativeLayout.LayoutParams codeParams = new RelativeLayout.LayoutParams(realSize(170), realSize(80));
            codeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            cardCode.addView(tvGetCode, codeParams);
            tvGetCode.setOnClickListener(v -> getCode());

            ButtonView nextView = new ButtonView(context, FunResUtil.getString(bindType == 0 ? "fp_account_ui__login" : "fp_account_ui__bind"), getSizeAdapter());
            nextView.setId(FunResUtil.generateViewId());
            nextView.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80));
            nextParams.addRule(RelativeLayout.BELOW, cardCode.getId());
            nextParams.setMargins(realSize(60), realSize(40), realSize(60), 0);
            rlBody.addView(nextView, nextParams);
            // The button is restored after 5 seconds whatever next() did, even when it returned
            // early on a check.
            nextView.setOnButtonClickListener(v -> {
                next();
                postDelayed(nextView::stop, 5000);
            });

            // Binds show no other login types and no agreement row.
            if (bindType == 0) {
                addOthers(rlBody, nextView.getId());
            }
        }

        /**
         * A window opened before the config arrived takes its default country code when it does.
         */
        private final EventHandler.Listener configListener = event -> {
            // Fills only a still-empty code in phone mode, so a code already picked or taken from
            // the config is kept.
            if (event.tag().equals(EventHandler.EVENT_CONFIG_LOADED) && csc.isEmpty() && tvCsc != null) {
                csc = ConfigManager.getInstance().getConfig().defaultMobileCsc;
                tvCsc.setText(csc);
            }
        };

        @Override
        protected void onAttached() {
            // Registered only while attached, so a detached window no longer receives config
            // events.
            EventHandler.register(configListener);
        }

        @Override
        protected void onDetached() {
            EventHandler.unregister(configListener);
        }

        /**
         * The other login types, then the agreement row below them.
         */
        private void addOthers(RelativeLayout rlBody, int belowId) {
            // The account type appears only when the info flag allows it, and WeChat only when a
            // social plugin supports its code 11.
            List<Constant.LoginType> others = new ArrayList<>();
            if (FPAccountSDK.getInstance().getFpInfo().isShowAccountLogin) {
                others.add(Constant.LoginType.KEY_LOGIN_TYPE_ACCOUNT);
            }
            if (SocialFactory.support(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT.code)) {
                others.add(Constant.LoginType.KEY_LOGIN_TYPE_WECHAT);
            }
            ThirdView thirdView = new ThirdView();
            thirdView.createView(getContext(), rlBody, belowId);
            thirdView.setOnThirdViewListener(type -> {
                // Only WeChat needs the agreement here; the account type passes through unticked.
                if (!isChecked && type == Constant.LoginType.KEY_LOGIN_TYPE_WECHAT) {
                    FPToast.show(FunResUtil.getString("fp_account_ui__non_agreement_toast"), false);
                    return;
                }
                // Checked after the agreement, so a blocked WeChat tap still shows its toast.
                if (FPClickUtils.isFastClick()) {
                    return;
                }
                // WeChat signs in over this window, which stays for a failed sign-in
                if (type != Constant.LoginType.KEY_LOGIN_TYPE_WECHAT) {
                    // Other types close this window before their code is handed to UIManager.
                    closeCurrentView();
                }
                // UIManager receives the type's numeric code, 114 for account or 11 for WeChat.
                UIManager.getInstance().handleLogin(type.code);
            });
            thirdView.addThirds(others, Gravity.CENTER);

            RelativeLayout rlCheck = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            checkParams.addRule(RelativeLayout.BELOW, thirdView.getId());
            checkParams.topMargin = realSize(28);
            checkParams.setMarginStart(realSize(60));
            rlBody.addView(rlCheck, checkParams);

            ImageView ivChecked = new ImageView(getContext());
            ivChecked.setId(FunResUtil.generateViewId());
            ivChecked.setScaleType(ImageView.ScaleType.FIT_XY);
            rlCheck.addView(ivChecked, new RelativeLayout.LayoutParams(realSize(34), realSize(34)));
            // Draws the starting tick state; each tap flips isChecked, stores it in UIManager and
            // redraws.
            showChecked(ivChecked);
            ivChecked.setOnClickListener(v -> {
                isChecked = !isChecked;
                UIManager.getInstance().setCheck(isChecked);
                showChecked(ivChecked);
            });

            int linkColor = Color.parseColor(com.obterex.sdk.account.view.Constant.color.COLOR_CLICK_TEXT);
            // Builds the note with two tappable spans, privacy first and user agreement second;
            // LinkMovementMethod below is what makes the spans respond to taps.
            SpannableString note = FunStrUtil.appendClickableSpan(FunResUtil.getString("fp_account_ui__user_agreement_note"),
                    FunResUtil.getString("fp_account_ui__privacy_note"), linkColor, s -> FPHelper.openPrivacyAgreement(getContext()));
            FunStrUtil.appendClickableSpan(note, FunResUtil.getString("fp_account_ui__privacy_user_note"), linkColor,
                    s -> FPHelper.openUserAgreement(getContext()));
            TextView tvNote = new TextView(getContext());
            tvNote.setTextColor(Color.parseColor(com.obterex.sdk.account.view.Constant.color.COLOR_HINT));
            tvNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, realSizeF(24));
            tvNote.setMovementMethod(LinkMovementMethod.getInstance());
            tvNote.setText(note);
            RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            noteParams.setMarginStart(realSize(18));
            noteParams.addRule(RelativeLayout.END_OF, ivChecked.getId());
            rlCheck.addView(tvNote, noteParams);
            // a CN build under review counts the agreement as ticked
            if (ConfigManager.getInstance().isCnBanShu()) {
                // INVISIBLE rather than GONE keeps the row's space in the layout.
                rlCheck.setVisibility(INVISIBLE);
            }
        }

        private void showChecked(ImageView iv) {
            ImgLoader.load(isChecked ? com.obterex.sdk.account.view.Constant.image.IMG_CHECKED_TRUE
                    : com.obterex.sdk.account.view.Constant.image.IMG_CHECKED_FALSE).into(iv);
        }

        private void pickCsc(TextView tvCsc) {
            FPConfig config = ConfigManager.getInstance().getConfig();
            // No config or an empty list means the code label does nothing on tap.
            if (config == null || config.cscList.isEmpty()) {
                return;
            }
            // The dialog takes its items as an array, and the click's index points into this same
            // array.
            String[] codes = config.cscList.toArray(new String[0]);
            // The picked entry replaces csc at once, so the next target() uses it.
            new AlertDialog.Builder(getContext()).setItems(codes, (dialog, which) -> {
                csc = codes[which];
                tvCsc.setText(csc);
            }).show();
        }

        /**
         * What the code goes to: the phone with its country code, or the e-mail.
         */
        private String target() {
            String value = etTarget.getText().toString().trim();
            // No separator is added: with csc "86" and the field " 12345 ", the target is
            // "8612345".
            return isEmail ? value : csc + value;
        }

        /**
         * 102 for e-mail, else the phone code 101, used for both phone login and phone bind.
         */
        private int codeType() {
            return isEmail ? TYPE_EMAIL : Constant.LoginType.KEY_LOGIN_TYPE_PHONE.code;
        }

        private void getCode() {
            // Locked during the countdown and against fast repeat taps.
            if (countdown > 0 || FPClickUtils.isFastClick()) {
                return;
            }
            if (TextUtils.isEmpty(etTarget.getText().toString().trim())) {
                // The field's hint doubles as the message for an empty field.
                FPToast.show(etTarget.getHint().toString(), false);
                return;
            }
            String target = target();
            // The target is read once and shared by the request and the log; the countdown starts
            // only from the result callback given to send.
            UIManager.getInstance().<Boolean>send(callback -> FPAccountAPI.sendCode(codeType(), target, callback), sent -> {
                FunLog.d("PhoneModel.getCode: sent to {0}", target);
                // Setting countdown before tick makes the first label 60s and locks getCode at
                // once.
                countdown = COUNTDOWN_S;
                tick();
            });
        }

        /**
         * "get code" shows the seconds left until it may send again.
         */
        private void tick() {
            // With COUNTDOWN_S 60 the label reads 60s, 59s and so on, one step per second, and
            // after 1s it returns to the get-code text.
            if (countdown <= 0) {
                tvGetCode.setText(FunResUtil.getString("fp_account_ui__get_code"));
                return;
            }
            tvGetCode.setText(countdown + "s");
            countdown--;
            // Each tick posts the next on this view one second later.
            postDelayed(this::tick, 1000);
        }

        /**
         * The login (with the agreement ticked) or the bind, with both fields filled.
         */
        private void next() {
            // The keyboard is hidden first, even when a check below stops the action.
            hideKeyBoard(etCode);
            // Only the login needs the agreement; binds skip this check.
            if (bindType == 0 && !isChecked) {
                FPToast.show(FunResUtil.getString("fp_account_ui__non_agreement_toast"), false);
                return;
            }
            if (FPClickUtils.isFastClick()) {
                return;
            }
            // Picks the first empty field in order, target then code, so its hint becomes the
            // toast.
            EditText empty = TextUtils.isEmpty(etTarget.getText().toString().trim()) ? etTarget
                    : TextUtils.isEmpty(etCode.getText().toString().trim()) ? etCode : null;
            if (empty != null) {
                FPToast.show(empty.getHint().toString(), false);
                return;
            }
            String target = target();
            String code = etCode.getText().toString().trim();
            if (bindType == 0) {
                // The login result goes through UIManager.login; this window does not close itself
                // here.
                UIManager.getInstance().login(callback -> FPAccountAPI.phoneLogin(target, code, callback));
                return;
            }
            // The bind sends the current user, null when nobody is logged in. On the result, the
            // returned user replaces the stored one through loginSuccess with a null context, so
            // the SDK's application context is used.
            UIManager.getInstance().<FPUser>send(callback -> FPAccountAPI.bind(AccountManager.getInstance().getFpUser(), bindType, target, code, callback), user -> {
                FunLog.d("PhoneModel.bind: {0} bound to {1}", target, user);
                AccountManager.getInstance().loginSuccess(null, user);
                // Posted after the user is stored, so listeners of the bind event read the new
                // user from AccountManager.
                EventHandler.post(new EventHandler.Event(EventHandler.EVENT_BIND_ACTION_SUCCESS));
                closeCurrentView();
            });
        }

        /**
         * Adds an 80-tall card under belowId with 60 side margins and the given top margin, all in
         * design units; callers chain cards by id.
         */
        private ShadowViewCard3 card(RelativeLayout rlBody, int belowId, int topMargin) {
            ShadowViewCard3 card = new ShadowViewCard3(getContext());
            card.setId(FunResUtil.generateViewId());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, realSize(80));
            lp.addRule(RelativeLayout.BELOW, belowId);
            lp.setMargins(realSize(60), realSize(topMargin), realSize(60), 0);
            rlBody.addView(card, lp);
            return card;
        }

        /**
         * Text size is in dip here, not design units, unlike the other sizes in the form.
         */
        private EditText input(String hint, int inputType) {
            EditText editText = new EditText(getContext());
            editText.setId(FunResUtil.generateViewId());
            editText.setSingleLine();
            editText.setBackgroundColor(Color.TRANSPARENT);
            editText.setHint(FunResUtil.getString(hint));
            editText.setHintTextColor(Color.parseColor(com.obterex.sdk.account.view.Constant.color.COLOR_HINT));
            editText.setTextColor(Color.parseColor(com.obterex.sdk.account.view.Constant.color.COLOR_TITLE));
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            editText.setPaddingRelative(realSize(30), 0, realSize(30), 0);
            editText.setInputType(inputType);
            return editText;
        }

        /**
         * Plain label for the country code and get code, 15 dip and centred in its box.
         */
        private TextView text(String value, int color) {
            TextView textView = new TextView(getContext());
            textView.setText(value);
            textView.setTextColor(color);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setGravity(Gravity.CENTER);
            return textView;
        }
    }
}
