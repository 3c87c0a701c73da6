package com.lorlabex.start;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.FunResUtil;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.FPInfo;
import com.obterex.sdk.account.view.user_center.landscape.UserCenterLandscapeView;
import com.obterex.sdk.plugin.social.share.activity.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The player's taps on the user center panel, the game's Java side configuring WeChat, and the
 * WeChat app answering the sign-in, for calls files and tests. Each returns what it did or what
 * the player sees.
 */
public final class AccountCenter {

    private AccountCenter() {
    }

    /** The user center shown over the game, or null. */
    public static UserCenterLandscapeView panel() {
        ViewGroup content = FunSdk.getActivity().findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof UserCenterLandscapeView) {
                return (UserCenterLandscapeView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** What the panel shows: the name beside the ID, the switch button, the rows of the open tab. */
    public static String shows() {
        UserCenterLandscapeView panel = panel();
        if (panel == null) {
            return "no user center";
        }
        settle(panel);
        StringBuilder rows = new StringBuilder();
        for (View row : rows(panel)) {
            ViewGroup g = (ViewGroup) row;
            rows.append(rows.length() == 0 ? "" : ", ").append(((TextView) g.getChildAt(1)).getText())
                    .append(": ").append(((TextView) g.getChildAt(2)).getText());
        }
        TextView button = (TextView) field(panel, "btnSwitchAccount");
        return "name " + name(panel) + (button.isShown() ? ", button " + button.getText() : "") + " | " + rows;
    }

    /** The player taps a tab: "account" or "setting" (the switch button: LoginWindow.tap). */
    public static String tab(String which) {
        UserCenterLandscapeView panel = panel();
        if (panel == null) {
            return "no user center";
        }
        field(panel, which.equals("setting") ? "ivSetting" : "llAccountTab").performClick();
        return shows();
    }

    /** The player taps the row with that title in the open tab. */
    public static String tapRow(String title) {
        UserCenterLandscapeView panel = panel();
        if (panel == null) {
            return "no user center";
        }
        settle(panel);
        for (View row : rows(panel)) {
            if (((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString().equals(title)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return "tapped " + title;
            }
        }
        return "no row " + title;
    }

    /** The player taps the back arrow or the dimmed backdrop. */
    public static String tap(String what) {
        UserCenterLandscapeView panel = panel();
        if (panel == null) {
            return "no user center";
        }
        View view = what.equals("backdrop") ? panel.getChildAt(0) : field(panel, "ivBack");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return "tapped " + what + ", " + (panel() == null ? "closed" : "open");
    }

    /**
     * The game's Java side configures WeChat sign-in (FPInfo.socialConfig "WeChat"), an init on
     * top of the Unity one; it takes effect when the config has loaded.
     */
    public static String weChatGame(String appId, String appSecret) throws Exception {
        FPInfo info = new FPInfo();
        info.lang = "en";
        info.socialConfig.put("WeChat", new JSONObject().put("appId", appId).put("appSecret", appSecret));
        FPAccountSDK.getInstance().init(info);
        return "WeChat configured";
    }

    /**
     * The WeChat app answers the sign-in as it does on a phone: a SendAuth response ("cancel",
     * "denied", or the code it hands out) sent to this app's wxapi.WXEntryActivity, which Android
     * starts.
     */
    public static String weChatAnswers(String code) {
        Intent intent = weChatAnswer(code);
        if (intent == null) {
            return "no WeChat entry";
        }
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return "WeChat answered " + code + (entry.isFinishing() ? ", entry finished" : ", entry still open");
    }

    /** The intent of WeChat's answer to the entry activity, or null when none resolves. */
    public static Intent weChatAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = code.equals("cancel") ? -2 : code.equals("denied") ? -4 : 0;
        resp.code = resp.errCode == 0 ? code : null;
        resp.state = "fp_sdk";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.lorlabex.ww2";
        args.targetClassName = "com.lorlabex.ww2.wxapi.WXEntryActivity";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        Context weChat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(weChat, args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null || RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) == null
                ? null : intent;
    }

    private static void settle(View panel) {
        shadowOf(Looper.getMainLooper()).idle();
        panel.measure(View.MeasureSpec.makeMeasureSpec(panel.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(panel.getHeight(), View.MeasureSpec.EXACTLY));
        panel.layout(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom());
    }

    /** The rows of the shown list of the right panel. */
    private static java.util.List<View> rows(ViewGroup panel) {
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            if (child instanceof RecyclerView && child.isShown()) {
                for (int r = 0; r < ((RecyclerView) child).getChildCount(); r++) {
                    rows.add(((RecyclerView) child).getChildAt(r));
                }
            } else if (child instanceof ViewGroup) {
                rows.addAll(rows((ViewGroup) child));
            }
        }
        return rows;
    }

    /** The text beside the "ID" label. */
    private static String name(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(FunResUtil.getString("fp_account_ui__account_id"))) {
                return ((TextView) group.getChildAt(i + 1)).getText().toString();
            }
            String name = child instanceof ViewGroup ? name((ViewGroup) child) : null;
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    private static View field(Object panel, String name) {
        try {
            Field field = UserCenterLandscapeView.class.getDeclaredField(name);
            field.setAccessible(true);
            return (View) field.get(panel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
