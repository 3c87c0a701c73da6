/*
 * Adds a dimmed overlay with a question, an answer field, a confirm button and a close label to
 * the given host, and fetches a question at once. Confirm sends the stored captcha id with the
 * trimmed answer. A rejection fetches a new question, while an accepted answer stores the returned
 * data as rid, removes the overlay and calls the listener. takeRid hands that value out once and
 * clears it.
 */
package com.obterex.sdk.account.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunSizeAdapter;
import com.obterex.sdk.account.api.FPAccountAPI;
import com.obterex.sdk.account.login.base.ButtonView;
import com.obterex.sdk.account.utils.FPToast;
import com.obterex.sdk.account.view.Constant;
import com.obterex.sdk.img_loader.ImgLoader;

import org.json.JSONObject;

/**
 * The security check the account server asks for (110011): shown in the host view it is given,
 * it asks the server for a check, sends the player's answer, and once the server accepts it keeps
 * the pass (rid) for the next request and reports success. Closing it takes it out of the host.
 */
public class SMCaptchaManager {

    public interface OnSmCaptchaListener {
        void onSuccess();
    }

    private static final SMCaptchaManager INSTANCE = new SMCaptchaManager();

    /**
     * Guarded by this instance's lock through takeRid and setRid; null when no accepted pass is
     * waiting.
     */
    private String rid;

    private SMCaptchaManager() {
    }

    public static SMCaptchaManager getInstance() {
        return INSTANCE;
    }

    /**
     * The pass of the last accepted check, once; null when there is none.
     */
    public synchronized String takeRid() {
        // Reading and clearing under one lock means two callers never receive the same pass.
        String pass = rid;
        rid = null;
        return pass;
    }

    private synchronized void setRid(String pass) {
        rid = pass;
    }

    /**
     * Each call adds its own overlay and starts its own question fetch; listener and adapter are
     * dereferenced without null checks.
     */
    public void showSmCaptcha(Context context, ViewGroup host, FunSizeAdapter adapter, OnSmCaptchaListener listener) {
        // the check fills the host, dimmed, with its card in the middle
        LinearLayout check = new LinearLayout(context);
        check.setGravity(Gravity.CENTER);
        // #7D000000 is black at alpha 0x7D, about half opacity, dimming what the host shows
        // beneath.
        check.setBackgroundColor(Color.parseColor("#7D000000"));
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = adapter.realSize(30);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(adapter.realSize(30));
        gd.setColor(Color.WHITE);
        card.setBackground(gd);
        check.addView(card, new LinearLayout.LayoutParams(adapter.realSize(560), LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView title = text(context, adapter, FunResUtil.getString("fp_account_ui__captcha_title"), 26);
        TextView question = text(context, adapter, "", 48);
        question.setLetterSpacing(0.3f);
        EditText answer = new EditText(context);
        answer.setSingleLine();
        // The cap-characters flag asks the keyboard for capitals; the answer is sent as typed,
        // only trimmed.
        answer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        answer.setHint(FunResUtil.getString("fp_account_ui__input_captcha_hint"));
        ButtonView confirm = new ButtonView(context, FunResUtil.getString("fp_account_ui__captcha_confirm"), adapter);
        confirm.setTextColor(Color.WHITE);
        TextView close = text(context, adapter, FunResUtil.getString("fp_account_ui__close"), 22);
        ImgLoader.load(Constant.image.IMG_BAR_CLOSE).asDrawable().into(close);
        card.addView(title);
        card.addView(question);
        card.addView(answer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adapter.realSize(80)));
        card.addView(confirm, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adapter.realSize(80)));
        card.addView(close, new LinearLayout.LayoutParams(adapter.realSize(120), adapter.realSize(50)));
        host.addView(check, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A one-slot array lets the lambdas below replace the id after each fetch; it stays empty
        // until a fetch succeeds, and confirm sends whatever it holds.
        String[] captchaId = {""};
        Runnable ask = () -> FPAccountAPI.captcha(result -> {
            // A failed fetch only shows a toast; the old question and id stay, and nothing
            // retries.
            if (result.code != 0) {
                FPToast.show(result.msg, false);
                return;
            }
            JSONObject data = result.data;
            captchaId[0] = FunJson.optString(data, "captcha_id");
            question.setText(FunJson.optString(data, "question"));
            answer.setText("");
        });
        ask.run();
        confirm.setOnButtonClickListener(v -> FPAccountAPI.verifyCaptcha(captchaId[0], answer.getText().toString().trim(), result -> {
            // The button was dimmed on tap and is restored here whatever the result.
            confirm.stop();
            if (result.code != 0) {
                FunLog.w("SMCaptchaManager: check not passed [{0}] {1}", result.code, result.msg);
                FPToast.show(result.msg, false);
                // A rejected answer fetches a fresh question and clears the field, so the next
                // confirm sends the new id.
                ask.run();
                return;
            }
            // The pass is stored before the listener runs, so a request started from onSuccess can
            // take it with takeRid.
            setRid(result.data);
            host.removeView(check);
            listener.onSuccess();
        }));
        // Closing leaves rid untouched and does not call the listener.
        close.setOnClickListener(v -> host.removeView(check));
    }

    /**
     * Shared label style; size is given in design units and set in pixels, so the adapter alone
     * decides the scale.
     */
    private static TextView text(Context context, FunSizeAdapter adapter, String value, int size) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setTextColor(Color.parseColor(Constant.color.COLOR_TITLE));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, adapter.realSizeF(size));
        textView.setGravity(Gravity.CENTER);
        return textView;
    }
}
