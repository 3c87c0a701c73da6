package com.lorlabex.start;

import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavia.sdk.base.utils.FunResUtil;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.interfaces.IFunView;
import com.obterex.sdk.account.impl.AccountInternal;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.AccountServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The player on the account's windows (the login windows, the bind form, the security check), for
 * calls files and tests: reading, typing, tapping, and the text message with the code. Fields are
 * named by their hint (fp_account_ui__input_NAME_hint: phone, code, email, account, pwd,
 * captcha); buttons and links by the words they show. Each returns what it did.
 */
public final class LoginWindow {

    private static int sToasts;

    private LoginWindow() {
    }

    /** The top account window: its id, or "no account window". */
    public static String shown() {
        IFunView top = top();
        return top == null ? "no account window" : top.getViewId() + (top.isCancelable() ? " (cancelable)" : "");
    }

    /** The player types text into the field. */
    public static String type(String field, String text) {
        EditText input = field(field);
        if (input == null) {
            return "no " + field + " field";
        }
        input.setText(text);
        return "typed " + field;
    }

    /** The player taps the button or link that shows these words. */
    public static String tap(String words) {
        for (View view : views()) {
            if (!(view instanceof TextView) || !view.isShown()) {
                continue;
            }
            CharSequence text = ((TextView) view).getText();
            if (words.contentEquals(text) && view.hasOnClickListeners()) {
                view.performClick();
                return idle("tapped " + words);
            }
            int at = text.toString().indexOf(words);
            if (at >= 0 && text instanceof Spanned) {
                for (ClickableSpan link : ((Spanned) text).getSpans(at, at + words.length(), ClickableSpan.class)) {
                    link.onClick(view);
                    return idle("tapped the link " + words);
                }
            }
        }
        return "nothing shows " + words;
    }

    /** The player ticks (or unticks) the agreement: the box before its note. */
    public static String agree() {
        String note = FunResUtil.getString("fp_account_ui__user_agreement_note");
        for (View view : views()) {
            if (view instanceof TextView && note.contentEquals(((TextView) view).getText())) {
                ((ViewGroup) view.getParent()).getChildAt(0).performClick();
                return idle("tapped the agreement box");
            }
        }
        return "no agreement";
    }

    /** The player taps the eye of the password field: whether the password now shows, as text. */
    public static String eye() {
        EditText pwd = field("pwd");
        if (pwd == null) {
            return "no pwd field";
        }
        ViewGroup card = (ViewGroup) pwd.getParent();
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof ImageView) {
                card.getChildAt(i).performClick();
            }
        }
        idle("");
        int type = pwd.getInputType();
        boolean text = (type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT;
        boolean shown = (type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        return "password " + (shown ? "shown" : "hidden") + (text ? ", text field" : ", not a text field");
    }

    /**
     * The text message (or mail) with the code the server sent to the window's phone (its country
     * code and number) or e-mail: the player reads it and types the code.
     */
    public static String sms() {
        EditText target = field("phone");
        if (target == null) {
            target = field("email");
        }
        if (target == null) {
            return "no phone or e-mail field";
        }
        View before = ((ViewGroup) target.getParent()).getChildAt(0);
        String to = (before == target ? "" : ((TextView) before).getText().toString()) + target.getText();
        String code = AccountServer.sentCode(to);
        if (code == null) {
            return "no code sent to " + to;
        }
        type("code", code);
        return "typed the code sent to " + to;
    }

    /** The player reads the security check's characters, types them and taps its confirm button. */
    public static String check() {
        EditText answer = field("captcha");
        if (answer == null) {
            return "no check";
        }
        CharSequence question = ((TextView) ((ViewGroup) answer.getParent()).getChildAt(1)).getText();
        if (question.length() == 0) {
            return "no characters yet";
        }
        answer.setText(question);
        return tap(FunResUtil.getString("fp_account_ui__captcha_confirm")).replace("tapped", "typed the characters, tapped");
    }

    /** The toast shown since the last look, or "no toast". */
    public static String toast() {
        int count = ShadowToast.shownToastCount();
        String result = count > sToasts ? "toast: " + ShadowToast.getTextOfLatestToast() : "no toast";
        sToasts = count;
        return result;
    }

    private static String idle(String done) {
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    private static EditText field(String name) {
        String hint = FunResUtil.getString("fp_account_ui__input_" + name + "_hint");
        for (View view : views()) {
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
                return (EditText) view;
            }
        }
        return null;
    }

    private static IFunView top() {
        List<IFunView> views = FunViewManager.getViews(AccountInternal.GROUP);
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The top account window's views, depth first. */
    private static List<View> views() {
        List<View> result = new ArrayList<>();
        IFunView top = top();
        if (top != null) {
            collect(top.viewImpl(), result);
        }
        return result;
    }

    private static void collect(View view, List<View> result) {
        result.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }
}
