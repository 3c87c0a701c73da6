package com.lorlabex.start;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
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
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.SocialServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The player's taps on the user center panel, the game's Java side configuring WeChat, and the
 * phone's WeChat app (installed, answering the sign-in), for calls files and tests. Each returns what it did or what
 * the player sees.
 */
public final class AccountCenter {

    /** The last request sent to WeChat, and the app (of this test or run) that sent it. */
    private static Intent sRequest;
    private static Application sRequestApp;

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
     * The phone has the WeChat app: com.tencent.mm in the package manager, signed with the
     * certificate that the OpenSDK checks WeChat's signature against (read from the library).
     */
    public static String installWeChat() throws Exception {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        return "WeChat installed";
    }

    /**
     * The WeChat app answers the sign-in request that the game sent it, as it does on a phone: the
     * player cancels ("cancel") or refuses ("denied"); the answer goes to this app's
     * wxapi.WXEntryActivity, which Android starts.
     */
    public static String weChatAnswers(String answer) {
        return enter(weChatAnswer(answer.equals("cancel") ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_AUTH_DENIED, null), answer);
    }

    /**
     * The player signed in to WeChat (its openid and nickname) agrees: WeChat
     * (stubs.server.SocialServer) hands out a code for the app that sent the request.
     */
    public static String weChatAnswers(String openId, String nickname) {
        Intent request = weChatRequest();
        if (request == null) {
            return "WeChat got no request";
        }
        String appId = Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
        return enter(weChatAnswer(BaseResp.ErrCode.ERR_OK, SocialServer.weChatCode(appId, openId, nickname)), "with a code for " + nickname);
    }

    private static String enter(Intent answer, String what) {
        if (answer == null) {
            return "no WeChat request or entry";
        }
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return "WeChat answered " + what + (entry.isFinishing() ? ", entry finished" : ", entry still open");
    }

    /**
     * The intent of WeChat's answer (errCode 0 with the code, -2 cancelled, -4 denied) to the last
     * request sent to it, with that request's transaction and state, or null when none was sent
     * or the entry does not resolve.
     */
    public static Intent weChatAnswer(int errCode, String code) {
        Intent request = weChatRequest();
        if (request == null) {
            return null;
        }
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = req.state;
        resp.transaction = req.transaction;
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

    /** The last request that this app sent to WeChat's entry, or null. */
    private static Intent weChatRequest() {
        Application app = RuntimeEnvironment.getApplication();
        if (sRequestApp != app) {
            sRequestApp = app;
            sRequest = null;
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && "com.tencent.mm".equals(started.getComponent().getPackageName())) {
                sRequest = started;
            }
        }
        return sRequest;
    }

    private static void settle(View panel) {
        shadowOf(Looper.getMainLooper()).idle();
        panel.measure(View.MeasureSpec.makeMeasureSpec(panel.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(panel.getHeight(), View.MeasureSpec.EXACTLY));
        panel.layout(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom());
    }

    /** The rows of the shown list of the right panel. */
    private static List<View> rows(ViewGroup panel) {
        List<View> rows = new ArrayList<>();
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
