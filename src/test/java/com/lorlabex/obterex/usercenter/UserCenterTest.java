package com.lorlabex.obterex.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlabex.obterex.usercenter.unity.UnityBridge;
import com.lorlabex.start.AccountCenter;
import com.lorlabex.start.AccountHost;
import com.lorlabex.start.FunPage;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.milavia.sdk.base.utils.FunBiUtils;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.social.impl.WeChatHelper;
import com.obterex.sdk.plugin.social.SocialFactory;
import com.obterex.sdk.plugin.social.share.activity.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.server.AccountServer;

/**
 * The user center as the game calls it (the usercenter UnityBridge), against the local account
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    private static final String GO = "FPAccountObject";

    private ActivityController<UnityPlayerActivity> controller;
    private String base;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        base = AccountServer.start(0);
        UnityPlayer.clearSentMessages();
        // a game start that has not called init yet, with nobody stored
        setStatic(FPAccountSDK.class, "instance", null);
        setStatic(ConfigManager.getInstance(), "mConfig", null);
        AccountManager.getInstance().logout();
        UnityBridge.setGameObjectName(GO);
    }

    @After
    public void tearDown() {
        AccountServer.stop();
        controller.pause().stop().destroy();
    }

    private static void setStatic(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    private void init(String lang) {
        UnityBridge.initFPAccount("{\"appId\":\"1001\",\"appSecret\":\"ww2-app-secret\",\"apiKey\":\"ww2-api-key-0016\","
                + "\"apiIV\":\"ww2-api-iv-00016\",\"baseUrl\":\"" + base + "\",\"lang\":\"" + lang + "\",\"gameArea\":0}");
        waitFor(() -> ConfigManager.getInstance().getConfig() != null);
    }

    /** A returning player whose stored session the server still accepts, after init. */
    private JSONObject returningPlayer() throws Exception {
        JSONObject user = new JSONObject(AccountHost.returningPlayer("13800138000"));
        init("en");
        return user;
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What Unity got for that method, once there are atLeast (0: after a second of quiet). */
    private static List<JSONObject> received(String method, int atLeast) throws Exception {
        List<String> found = new ArrayList<>();
        int[] rounds = {0};
        waitFor(() -> {
            found.clear();
            for (String[] m : UnityPlayer.sentMessages()) {
                if (m[0].equals(GO) && m[1].equals(method)) {
                    found.add(m[2]);
                }
            }
            return atLeast > 0 ? found.size() >= atLeast : ++rounds[0] > 50;
        });
        List<JSONObject> result = new ArrayList<>();
        for (String m : found) {
            result.add(new JSONObject(m));
        }
        return result;
    }

    private static void assertUser(JSONObject expected, JSONObject answer) throws Exception {
        assertEquals(0, answer.getInt("errorCode"));
        assertEquals(expected.getString("session_key"), answer.getString("socialToken"));
        assertEquals(expected.getLong("fp_uid"), answer.getLong("socialId"));
        assertEquals(expected.getString("user_display_name"), answer.getString("socialName"));
    }

    @Test
    public void beforeInitNothingAnswersAndInitRestoresTheStoredPlayerAndLoadsTheConfig() throws Exception {
        String session = new JSONObject(AccountHost.returningPlayer("13800138000")).getString("session_key");
        assertEquals("", UnityBridge.findCurrentSessionKey());
        UnityBridge.auth();
        assertTrue(received("nativeFPAccountAuthCallback", 0).isEmpty());

        // zh-Hans is Simplified Chinese
        init("zh-Hans");
        FPConfig config = ConfigManager.getInstance().getConfig();
        assertEquals("[101, 102, 11]", config.bindTypes.toString());
        assertEquals("+86", config.defaultMobileCsc);
        assertEquals(session, UnityBridge.findCurrentSessionKey());
        assertEquals(Locale.SIMPLIFIED_CHINESE, FunLanguageUtils.getLocale());
    }

    @Test
    public void authOfAReturningPlayerAnswersWithTheStoredSessionAndNoWindow() throws Exception {
        JSONObject user = returningPlayer();
        UnityBridge.auth();
        assertUser(user, received("nativeFPAccountAuthCallback", 1).get(0));
        assertEquals(false, FPAccountSDK.getInstance().isPopLoginWindow());
    }

    @Test
    public void aSessionTheServerRefusesIsForgottenWithoutAnAnswer() throws Exception {
        returningPlayer();
        AccountHost.signedInElsewhere();
        UnityBridge.auth();
        waitFor(() -> UnityBridge.findCurrentSessionKey().isEmpty());
        assertEquals("", UnityBridge.findCurrentSessionKey());
        assertNull(AccountManager.getInstance().getFpUser());
        assertTrue(received("nativeFPAccountAuthCallback", 0).isEmpty());
    }

    @Test
    public void bindAccountBindsTheRoleOnTheServer() throws Exception {
        JSONObject user = returningPlayer();
        UnityBridge.bindAccount("Commander Rex", "https://ww2.example/avatars/7.png");
        assertUser(user, received("nativeFPBindAccountCallback", 1).get(0));
        JSONObject role = AccountServer.role(user.getLong("fp_uid"));
        assertEquals("Commander Rex", role.getString("nick_name"));
        assertEquals("https://ww2.example/avatars/7.png", role.getString("avatar"));
    }

    @Test
    public void verifyAnswersOnlyForTheStoredUserWhoseSessionIsGood() throws Exception {
        JSONObject user = returningPlayer();
        String uid = user.getString("fp_uid");
        UnityBridge.verifyAccount(uid);
        UnityBridge.verifyCurrentAccount(uid);
        assertUser(user, received("nativeFPVerifyAccountCallback", 1).get(0));
        assertUser(user, received("nativeFPVerifyCurrentAccountCallback", 1).get(0));

        // another player, then a refused session: only the log
        UnityPlayer.clearSentMessages();
        UnityBridge.verifyAccount("424242");
        AccountHost.signedInElsewhere();
        UnityBridge.verifyCurrentAccount(uid);
        assertTrue(received("nativeFPVerifyAccountCallback", 0).isEmpty());
        assertTrue(received("nativeFPVerifyCurrentAccountCallback", 0).isEmpty());
    }

    @Test
    public void biEventsReachTheInitCallback() throws Exception {
        init("en");
        FunBiUtils.clickUserCenter("setting", "100001");
        JSONObject bi = received("nativeFPInitAccountCallback", 1).get(0);
        assertEquals("bi", bi.getString("type"));
        assertEquals("user_center_click", bi.getJSONObject("data").getString("eventName"));
        assertEquals("setting", bi.getJSONObject("data").getJSONObject("detail").getString("item"));
    }

    /** The returning player's user center, opened by the game; returns the player. */
    private JSONObject openUserCenter() throws Exception {
        JSONObject user = returningPlayer();
        UnityBridge.openUserCenter(user.getString("fp_uid"), "7");
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    private static String biItem(int index) throws Exception {
        return received("nativeFPInitAccountCallback", index + 1).get(index).getJSONObject("data").getJSONObject("detail").getString("item");
    }

    @Test
    public void theUserCenterShowsTheLoggedInPlayersBindingsAndSettingsAndCloses() throws Exception {
        returningPlayer();
        UnityBridge.openUserCenter("424242", "7");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountCenter.panel());

        openUserCenter();
        assertEquals("name ****8000, button Switch account | Phone: ****8000, E-mail: Not bound, 微信: Not bound", AccountCenter.shows());
        assertEquals("name ****8000, button Switch account | Privacy policy: , User agreement: ", AccountCenter.tab("setting"));
        assertEquals("setting", biItem(0));
        assertEquals("tapped back, closed", AccountCenter.tap("back"));
        openUserCenter();
        assertEquals("tapped backdrop, closed", AccountCenter.tap("backdrop"));
    }

    @Test
    public void theAgreementPagesOpenInTheWebPageWhoseCloseButtonClosesIt() throws Exception {
        openUserCenter();
        AccountCenter.tab("setting");
        AccountCenter.tapRow("Privacy policy");
        assertEquals("200 " + base + "/agreement/privacy", FunPage.load());
        FunPage.tapClose();
        assertNull(FunPage.top());
        AccountCenter.tapRow("User agreement");
        assertEquals("200 " + base + "/agreement/user", FunPage.load());
    }

    /** The game's Java side configures WeChat; the player taps the panel's WeChat row. */
    private void tapWeChatRow() throws Exception {
        openUserCenter();
        AccountCenter.weChatGame("wx0123456789abcdef", "wechat-app-secret");
        waitFor(() -> SocialFactory.support(11));
        UnityBridge.openUserCenter(AccountManager.getInstance().getFpUser().fpUid + "", "7");
        shadowOf(Looper.getMainLooper()).idle();
        AccountCenter.tapRow("微信");
    }

    @Test
    public void weChatWithoutTheAppSaysSoAndWeChatsAnswersReachTheSignIn() throws Exception {
        tapWeChatRow();
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertEquals("wechat", biItem(0));
        assertEquals("WeChat answered cancel, entry finished", AccountCenter.weChatAnswers("cancel"));
        assertEquals("用户取消微信登录，请重试", ShadowToast.getTextOfLatestToast());
        // WeChat's token server is not reached from here: the sign-in's failure answer
        AccountCenter.weChatAnswers("071aBcDeF");
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("请求失败,请检查网络"));
        assertEquals("请求失败,请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theWeChatEntryHandlesEachNewAnswerAndNoOtherResponse() throws Exception {
        tapWeChatRow();
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, AccountCenter.weChatAnswer("cancel")).setup();
        assertEquals("用户取消微信登录，请重试", ShadowToast.getTextOfLatestToast());
        entry.newIntent(AccountCenter.weChatAnswer("denied"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微信登录失败:-4", ShadowToast.getTextOfLatestToast());
        // a share's answer is not the sign-in's
        WeChatHelper.getInstance().onResp(new SendMessageToWX.Resp());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微信登录失败:-4", ShadowToast.getTextOfLatestToast());
    }
}
