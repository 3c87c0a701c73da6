/*
 * Robolectric tests that drive the account module the way the Unity game does, through the
 * usercenter UnityBridge, against a local account server and, for WeChat, a local social server.
 * setUp builds the host activity, starts the server and resets the SDK singletons, the stored user
 * and the tap guard, so every test begins as a first launch before init. Tests then act as the
 * player through the LoginWindow, AccountCenter and FunPage helpers. Results are read from the
 * messages Unity got for the game object, from toasts and window names, and from the server's
 * records. Work runs on background threads and the main looper, so every check polls with waitFor.
 */
package com.lorlabex.obterex.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.lorlabex.obterex.usercenter.unity.UnityBridge;
import com.lorlabex.start.AccountCenter;
import com.lorlabex.start.AccountHost;
import com.lorlabex.start.FunPage;
import com.lorlabex.start.LoginWindow;
import com.lorlabex.start.Start;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.obterex.sdk.account.FPAccountSDK;
import com.obterex.sdk.account.bean.FPConfig;
import com.obterex.sdk.account.impl.AccountManager;
import com.obterex.sdk.account.impl.ConfigManager;
import com.obterex.sdk.account.utils.FPClickUtils;
import com.obterex.sdk.account.social.impl.WeChatHelper;
import com.obterex.sdk.plugin.social.SocialFactory;
import com.obterex.sdk.plugin.social.share.activity.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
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
import stubs.server.SocialServer;

/**
 * The user center as the game calls it (the usercenter UnityBridge), against the local account
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * Game object name registered in setUp; received only counts messages sent to this name.
     */
    private static final String GO = "FPAccountObject";

    private ActivityController<UnityPlayerActivity> controller;
    /**
     * Base URL of this test's account server; it goes into the init JSON and is expected in the
     * agreement page URLs.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // Installed before the activity is built; the user center panel later shows this icon
        // drawn round.
        Start.installIcon();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        base = AccountServer.start(0);
        // Messages left from activity setup are dropped, so callback counts start at zero.
        UnityPlayer.clearSentMessages();
        // a game start that has not called init yet, with nobody stored
        setStatic(FPAccountSDK.class, "instance", null);
        setStatic(KGUserCenterHelper.class, "INSTANCE", null);
        setStatic(ConfigManager.getInstance(), "mConfig", null);
        AccountManager.getInstance().logout();
        // the last counted tap of another test is no recent tap
        setStatic(FPClickUtils.class, "sLastClick", -500L);
        UnityBridge.setGameObjectName(GO);
    }

    @After
    public void tearDown() throws Exception {
        AccountServer.stop();
        // Stopped in every test, including those that never started it.
        SocialServer.stop();
        controller.pause().stop().destroy();
    }

    /**
     * Writes a private field by reflection. A Class target means a static field, set with a null
     * receiver; any other object means an instance field of that object's own class, as for the
     * config singleton. getDeclaredField does not search superclasses, so the field must be
     * declared on that exact class.
     */
    private static void setStatic(Object target, String name, Object value) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    /**
     * Starts init and then waits until the background load has filled ConfigManager, so the
     * following steps see the country code and bind types.
     */
    private void init(String lang) {
        initFPAccount(lang);
        waitFor(() -> ConfigManager.getInstance().getConfig() != null);
    }

    /** Unity's init, whose config loads in the background. */
    private void initFPAccount(String lang) {
        // Nothing waits here, so a call made right after this can run before the config has
        // arrived.
        UnityBridge.initFPAccount("{\"appId\":\"1001\",\"appSecret\":\"ww2-app-secret\",\"apiKey\":\"ww2-api-key-0016\","
                + "\"apiIV\":\"ww2-api-iv-00016\",\"baseUrl\":\"" + base + "\",\"lang\":\"" + lang + "\",\"gameArea\":0}");
    }

    /** A returning player whose stored session the server still accepts, after init. */
    private JSONObject returningPlayer() throws Exception {
        // The player is stored before init, because init is where the SDK restores the stored
        // session.
        JSONObject user = new JSONObject(AccountHost.returningPlayer("13800138000"));
        init("en");
        return user;
    }

    /**
     * Polls at most 250 rounds, each advancing the main looper 20 ms and sleeping 20 ms of real
     * time for background threads, about 5 seconds in all; it returns silently on timeout, and
     * callers assert afterwards.
     */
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
        // found is rebuilt from the whole message list on every round, so the result holds the
        // matches of the last scan, in the order they were sent.
        List<String> found = new ArrayList<>();
        // A counter in an array so the lambda can change it. With atLeast 0 the condition turns
        // true on its 51st check, after 50 rounds of 20 ms, which is the second of quiet; with
        // atLeast above 0 the wait ends once enough matches exist.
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

    /**
     * The bridge's answer renames the stored user's fields: session_key becomes socialToken,
     * fp_uid becomes socialId, user_display_name becomes socialName, and errorCode 0 marks
     * success.
     */
    private static void assertUser(JSONObject expected, JSONObject answer) throws Exception {
        assertEquals(0, answer.getInt("errorCode"));
        assertEquals(expected.getString("session_key"), answer.getString("socialToken"));
        assertEquals(expected.getLong("fp_uid"), answer.getLong("socialId"));
        assertEquals(expected.getString("user_display_name"), answer.getString("socialName"));
    }

    @Test
    public void beforeInitNothingAnswersAndInitRestoresTheStoredPlayerAndLoadsTheConfig() throws Exception {
        // Stored before init, so after init this same session key must come back from the bridge.
        String session = new JSONObject(AccountHost.returningPlayer("13800138000")).getString("session_key");
        assertEquals("", UnityBridge.findCurrentSessionKey());
        // Before init, auth sends nothing, and a quiet second finds no answer.
        UnityBridge.auth();
        assertTrue(received("nativeFPAccountAuthCallback", 0).isEmpty());

        // zh-Hans is Simplified Chinese
        init("zh-Hans");
        FPConfig config = ConfigManager.getInstance().getConfig();
        // Values come from the config that the local server serves for this app.
        assertEquals("[101, 102, 11]", config.bindTypes.toString());
        assertEquals("+86", config.defaultMobileCsc);
        assertEquals(session, UnityBridge.findCurrentSessionKey());
        // The zh-Hans tag given to init also sets FunSdk's locale.
        assertEquals(Locale.SIMPLIFIED_CHINESE, FunLanguageUtils.getLocale());
        // the stored info, whose language each request sends, is the normalised one
        assertEquals("zh_cn", FPAccountSDK.getInstance().getFpInfo().lang);
    }

    @Test
    public void authOfAReturningPlayerAnswersWithTheStoredSessionAndNoWindow() throws Exception {
        JSONObject user = returningPlayer();
        UnityBridge.auth();
        assertUser(user, received("nativeFPAccountAuthCallback", 1).get(0));
        // The answer comes from the stored session, so no login window was raised.
        assertEquals(false, FPAccountSDK.getInstance().isPopLoginWindow());
    }

    @Test
    public void aSessionTheServerRefusesIsForgottenForTheLoginWindow() throws Exception {
        returningPlayer();
        // From here on the server refuses the stored session, so auth must drop it locally.
        AccountHost.signedInElsewhere();
        UnityBridge.auth();
        // The session is cleared only after the server answers, so the test waits for that before
        // asserting.
        waitFor(() -> UnityBridge.findCurrentSessionKey().isEmpty());
        assertEquals("", UnityBridge.findCurrentSessionKey());
        assertNull(AccountManager.getInstance().getFpUser());
        assertEquals("fp-PhoneLoginWindow", shown("fp-PhoneLoginWindow"));
        // A refused session sends no answer to the game; the login window takes over.
        assertTrue(received("nativeFPAccountAuthCallback", 0).isEmpty());
    }

    @Test
    public void authWithTheServerOutOfReachAnswersTheFailureAndKeepsTheSession() throws Exception {
        JSONObject user = returningPlayer();
        // With the server gone, the request fails with -1000, but the session is kept.
        AccountServer.stop();
        UnityBridge.auth();
        assertEquals(-1000, received("nativeFPAccountAuthCallback", 1).get(0).getInt("errorCode"));
        assertEquals(user.getString("session_key"), UnityBridge.findCurrentSessionKey());
    }

    @Test
    public void bindAccountBindsTheRoleOnTheServer() throws Exception {
        JSONObject user = returningPlayer();
        UnityBridge.bindAccount("Commander Rex", "https://ww2.example/avatars/7.png");
        assertUser(user, received("nativeFPBindAccountCallback", 1).get(0));
        // The server's role record for that uid holds the name and avatar that bindAccount sent.
        JSONObject role = AccountServer.role(user.getLong("fp_uid"));
        assertEquals("Commander Rex", role.getString("nick_name"));
        assertEquals("https://ww2.example/avatars/7.png", role.getString("avatar"));
    }

    @Test
    public void verifyAnswersTheStoredUserWhoseSessionIsGoodElseTheFailure() throws Exception {
        JSONObject user = returningPlayer();
        String uid = user.getString("fp_uid");
        // Both calls are made before either answer is read; each uses its own callback name, so
        // the answers are matched separately.
        UnityBridge.verifyAccount(uid);
        UnityBridge.verifyCurrentAccount(uid);
        assertUser(user, received("nativeFPVerifyAccountCallback", 1).get(0));
        assertUser(user, received("nativeFPVerifyCurrentAccountCallback", 1).get(0));

        // another player, then a refused session: each failure with the SDK's code
        UnityPlayer.clearSentMessages();
        // A uid other than the stored one is answered with -1 and fail, while
        // verifyCurrentAccount, after the server has turned the session away, carries 110002.
        UnityBridge.verifyAccount("424242");
        AccountHost.signedInElsewhere();
        UnityBridge.verifyCurrentAccount(uid);
        assertEquals("{\"errorCode\":-1,\"errorMessage\":\"fail\"}", received("nativeFPVerifyAccountCallback", 1).get(0).toString());
        assertEquals(110002, received("nativeFPVerifyCurrentAccountCallback", 1).get(0).getInt("errorCode"));
    }

    /** The clock moves on past the guard against repeated taps, as before a player's next tap. */
    private static void later() {
        // idleFor moves the Robolectric clock forward 600 ms without waiting in real time; setUp
        // seeded the last tap at -500 so that a fresh test starts outside the guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The latest toast, once there are count of them. */
    private static String toast(int count) {
        // count is the running total of toasts in this test, so successive checks pass 1, 2, 3
        // rather than 1 each time.
        waitFor(() -> ShadowToast.shownToastCount() >= count);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The login window (or none) shown after the windows have settled. */
    private static String shown(String expected) {
        // Returns the actual name rather than the expected one, so an assertEquals on it shows
        // what was on screen if the wait ran out.
        waitFor(() -> LoginWindow.shown().equals(expected));
        return LoginWindow.shown();
    }

    /** The player asks for a code for that phone (+86), types the one of the text message and logs in. */
    private static void phoneLogin(String phone) {
        // The agreement must already be ticked; callers agree first.
        LoginWindow.type("phone", phone);
        // later comes before each tap so the tap guard does not drop it as a repeat of the
        // previous tap.
        later();
        LoginWindow.tap("Get code");
        // The server records the code under the +86 country code followed by the phone.
        waitFor(() -> AccountServer.sentCode("+86" + phone) != null);
        assertNotNull(AccountServer.sentCode("+86" + phone));
        LoginWindow.sms();
        later();
        LoginWindow.tap("Log in");
    }

    /** The player logs in with account and password in the password window, agreeing first. */
    private static void pwdLogin(String account, String pwd) {
        LoginWindow.agree();
        LoginWindow.type("account", account);
        LoginWindow.type("pwd", pwd);
        later();
        LoginWindow.tap("Log in");
    }

    @Test
    public void authWithNobodyStoredLogsInInThePhoneWindowWhichOnlyALoginCloses() throws Exception {
        // Unity calls auth right after init: the window opens before the config (its country code) arrives
        initFPAccount("en");
        // Auth comes before the config has loaded, so the phone window must open without it.
        UnityBridge.auth();
        assertEquals("fp-PhoneLoginWindow", shown("fp-PhoneLoginWindow"));
        assertTrue(FPAccountSDK.getInstance().isPopLoginWindow());
        // the back key is swallowed and cleanAllAccountUI leaves it: the window is not cancelable
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        UnityBridge.cleanAllAccountUI();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fp-PhoneLoginWindow", LoginWindow.shown());

        // no agreement, no phone, a wrong code: each its toast, and no answer
        LoginWindow.tap("Log in");
        // Logging in without agreeing gives the first toast, asking for a code with no phone the
        // second, and a code nobody sent the third; no auth answer is sent meanwhile.
        assertEquals("Please agree to the User Agreement and the Privacy Policy first.", toast(1));
        LoginWindow.agree();
        LoginWindow.tap("Get code");
        assertEquals("Phone number", toast(2));
        LoginWindow.type("phone", "13900139001");
        LoginWindow.type("code", "000000");
        later();
        LoginWindow.tap("Log in");
        assertEquals("Wrong verification code", toast(3));

        phoneLogin("13900139001");
        JSONObject answer = received("nativeFPAccountAuthCallback", 1).get(0);
        // socialName is the phone masked down to its last four digits.
        assertEquals("****9001", answer.getString("socialName"));
        assertEquals("no account window", shown("no account window"));
        // A second of quiet still finds one auth answer, so the login answers the game once.
        assertEquals(1, received("nativeFPAccountAuthCallback", 0).size());
        // stored for the next start
        AccountManager.getInstance().restore();
        // restore rereads storage, and the user it loads must hold the session just sent to the
        // game.
        assertEquals(answer.getString("socialToken"), AccountManager.getInstance().getFpUser().sessionKey);
    }

    @Test
    public void aJavaGameShowingAccountLoginGetsThePasswordWindow() throws Exception {
        init("en");
        // Registers the account on the local server; the later try that differs only in the case
        // of the first letter is refused.
        AccountServer.addAccount("rex", "Tiger-1944");
        // The host asks for the account login, so auth opens the password window rather than the
        // phone window.
        AccountHost.showAccountLogin();
        UnityBridge.auth();
        shown("fp-PwdLoginWindow");
        // its third row opens the phone window, whose row leads back
        LoginWindow.tap("Phone");
        shown("fp-PhoneLoginWindow");
        later();
        LoginWindow.tap("Password");
        assertEquals("fp-PwdLoginWindow", shown("fp-PwdLoginWindow"));

        // Each eye tap toggles the password between shown and hidden.
        assertEquals("password shown, text field", LoginWindow.eye());
        assertEquals("password hidden, text field", LoginWindow.eye());
        LoginWindow.tap("Privacy Policy");
        // The link loads the agreement from the server given at init.
        assertEquals(base + "/agreement/privacy", shadowOf(FunPage.top().getWebView()).getLastLoadedUrl());
        FunPage.tapClose();

        pwdLogin("rex", "tiger-1944");
        assertEquals("Wrong account or password", toast(1));
        LoginWindow.type("pwd", "Tiger-1944");
        later();
        LoginWindow.tap("Log in");
        assertEquals("rex", received("nativeFPAccountAuthCallback", 1).get(0).getString("socialName"));
    }

    @Test
    public void afterThreeWrongPasswordsALoginPassesTheSecurityCheckFirst() throws Exception {
        init("en");
        AccountServer.addAccount("gunner", "Tiger-1944");
        AccountHost.showAccountLogin();
        UnityBridge.auth();
        shown("fp-PwdLoginWindow");
        // Three failures, one toast each, counted 1 to 3; the agreement is ticked again after each
        // try.
        for (int i = 1; i <= 3; i++) {
            pwdLogin("gunner", "wrong");
            toast(i);
            LoginWindow.agree();
        }
        // The fourth try, now with the right password, opens the security check before any answer
        // is sent.
        pwdLogin("gunner", "Tiger-1944");
        shown("fp_usercenter_empty");
        // closing the check closes its host; the login waits
        LoginWindow.tap("Close");
        assertEquals("fp-PwdLoginWindow", shown("fp-PwdLoginWindow"));
        assertTrue(received("nativeFPAccountAuthCallback", 0).isEmpty());

        later();
        // A new try brings the check back; once it reports typed, the login goes through to the
        // game.
        LoginWindow.tap("Log in");
        shown("fp_usercenter_empty");
        waitFor(() -> LoginWindow.check().startsWith("typed"));
        assertEquals("gunner", received("nativeFPAccountAuthCallback", 1).get(0).getString("socialName"));
    }

    @Test
    public void switchAccountForgetsTheStoredUserAndAnswersWithTheNewLogin() throws Exception {
        JSONObject old = returningPlayer();
        // switchAccount forgets the stored session before the window opens.
        UnityBridge.switchAccount();
        shown("fp-PhoneLoginWindow");
        assertEquals("", UnityBridge.findCurrentSessionKey());
        LoginWindow.agree();
        phoneLogin("13900139004");
        // The answer comes on the switch callback, for a new uid, and its session becomes the
        // current one.
        JSONObject answer = received("nativeFPSwitchAccountCallback", 1).get(0);
        assertNotEquals(old.getLong("fp_uid"), answer.getLong("socialId"));
        assertEquals(answer.getString("socialToken"), UnityBridge.findCurrentSessionKey());
    }

    @Test
    public void bindAccountWithNobodyStoredLogsInFirst() throws Exception {
        init("en");
        // No user is stored, so binding opens the phone login first and binds the role to whoever
        // logs in.
        UnityBridge.bindAccount("Commander Rex", "https://ww2.example/avatars/7.png");
        shown("fp-PhoneLoginWindow");
        LoginWindow.agree();
        phoneLogin("13900139005");
        JSONObject answer = received("nativeFPBindAccountCallback", 1).get(0);
        assertEquals("Commander Rex", AccountServer.role(answer.getLong("socialId")).getString("nick_name"));
    }

    /** A returning player with that phone opens the user center from the game; returns the player. */
    private JSONObject openUserCenter(String phone) throws Exception {
        JSONObject user = new JSONObject(AccountHost.returningPlayer(phone));
        init("en");
        // The uid must match the stored player; the panel is opened on the main looper, hence the
        // idle.
        UnityBridge.openUserCenter(user.getString("fp_uid"), "7");
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /** The panel's avatar shows the app's icon, drawn round. */
    private static boolean showsRoundIcon(View view) {
        // Depth-first search of the view tree for any ImageView whose drawable is a
        // RoundedBitmapDrawable.
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() instanceof RoundedBitmapDrawable;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsRoundIcon(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static String biItem(int index) throws Exception {
        // Waits for index+1 init-callback messages, then returns the clicked item of the one at
        // index.
        return received("nativeFPInitAccountCallback", index + 1).get(index).getJSONObject("data").getJSONObject("detail").getString("item");
    }

    @Test
    public void theUserCenterShowsTheLoggedInPlayersBindingsAndSettingsAndCloses() throws Exception {
        JSONObject user = openUserCenter("13600136001");
        assertTrue(showsRoundIcon(AccountCenter.panel()));
        assertEquals("name ****6001, button Switch account | Phone: ****6001, E-mail: Not bound, 微信: Not bound", AccountCenter.shows());
        assertEquals("name ****6001, button Switch account | Privacy policy: , User agreement: ", AccountCenter.tab("setting"));
        // Opening the setting tab reports a bi event on the init callback, naming the item and the
        // player's uid.
        assertEquals("{\"type\":\"bi\",\"data\":{\"eventName\":\"user_center_click\",\"detail\":{\"item\":\"setting\",\"fp_uid\":\""
                + user.getString("fp_uid") + "\"}}}", received("nativeFPInitAccountCallback", 1).get(0).toString());
        assertEquals("tapped back, closed", AccountCenter.tap("back"));
        UnityBridge.openUserCenter(user.getString("fp_uid"), "7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tapped backdrop, closed", AccountCenter.tap("backdrop"));
        // another player's id opens nothing
        UnityBridge.openUserCenter("424242", "7");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AccountCenter.panel());
    }

    @Test
    public void theAgreementPagesOpenInTheWebPageWhoseCloseButtonClosesIt() throws Exception {
        openUserCenter("13600136001");
        AccountCenter.tab("setting");
        AccountCenter.tapRow("Privacy policy");
        assertEquals("200 " + base + "/agreement/privacy", FunPage.load());
        FunPage.tapClose();
        // After the close button no FunPage is left, so the next row opens a fresh page.
        assertNull(FunPage.top());
        AccountCenter.tapRow("User agreement");
        assertEquals("200 " + base + "/agreement/user", FunPage.load());
    }

    @Test
    public void thePhoneRowBindsANewPhoneThatTheRowThenShows() throws Exception {
        openUserCenter("13600136002");
        AccountCenter.tapRow("Phone");
        // Unlike the login window, the bind window is cancelable, and no agreement tap comes
        // before its code request.
        assertEquals("fp-PhoneBindWindow (cancelable)", LoginWindow.shown());
        LoginWindow.type("phone", "13900139006");
        LoginWindow.tap("Get code");
        waitFor(() -> AccountServer.sentCode("+8613900139006") != null);
        LoginWindow.sms();
        later();
        LoginWindow.tap("Bind");
        // The row is refreshed after the server answers, so the test waits until it shows the new
        // masked number.
        waitFor(() -> AccountCenter.shows().contains("Phone: ****9006"));
        assertEquals("name ****6002, button Switch account | Phone: ****9006, E-mail: Not bound, 微信: Not bound", AccountCenter.shows());
    }

    @Test
    public void switchingFromTheUserCenterAnswersTheGamesLastLoginWithTheNewPlayer() throws Exception {
        JSONObject old = openUserCenter("13600136003");
        // The game's last request is auth, so the switch made from the panel is answered on the
        // auth callback, as its second message.
        UnityBridge.auth();
        received("nativeFPAccountAuthCallback", 1);
        LoginWindow.tap("Switch account");
        assertEquals("fp-PhoneLoginWindow", shown("fp-PhoneLoginWindow"));
        assertEquals("", UnityBridge.findCurrentSessionKey());
        LoginWindow.agree();
        phoneLogin("13900139007");
        JSONObject answer = received("nativeFPAccountAuthCallback", 2).get(1);
        assertNotEquals(old.getLong("fp_uid"), answer.getLong("socialId"));
        assertEquals(answer.getString("socialToken"), UnityBridge.findCurrentSessionKey());
    }

    /** The game's Java side configures WeChat, the phone has the app or not; the player taps the WeChat row. */
    private void tapWeChatRow(boolean installed) throws Exception {
        openUserCenter("13600136004");
        // Configures WeChat with the game's app id and secret; support for type 11 turns true only
        // after that setup, hence the wait.
        AccountCenter.weChatGame("wx0123456789abcdef", "wechat-app-secret");
        waitFor(() -> SocialFactory.support(11));
        // Without installWeChat, the phone reports no WeChat app.
        if (installed) {
            AccountCenter.installWeChat();
        }
        AccountCenter.tapRow("微信");
    }

    @Test
    public void weChatWithoutTheAppSaysSo() throws Exception {
        tapWeChatRow(false);
        assertEquals("请安装微信客户端", toast(1));
        // Even without the app, the tap is reported as the wechat bi item.
        assertEquals("wechat", biItem(0));
    }

    @Test
    public void theWeChatRowBindsTheWeChatAccountThatWeChatSignsIn() throws Exception {
        SocialServer.start();
        tapWeChatRow(true);
        // Simulates WeChat signing in with this open id and nickname; the row then shows the
        // nickname.
        AccountCenter.weChatAnswers("oWx-rex", "Rex");
        waitFor(() -> AccountCenter.shows().endsWith("微信: Rex"));
        assertEquals("name ****6004, button Switch account | Phone: ****6004, E-mail: Not bound, 微信: Rex", AccountCenter.shows());
    }

    @Test
    public void weChatFromThePhoneWindowLogsInTheWeChatAccount() throws Exception {
        SocialServer.start();
        init("en");
        AccountCenter.weChatGame("wx0123456789abcdef", "wechat-app-secret");
        AccountCenter.installWeChat();
        waitFor(() -> SocialFactory.support(11));
        UnityBridge.auth();
        shown("fp-PhoneLoginWindow");
        LoginWindow.agree();
        // The phone window's WeChat button logs in through WeChat; the user's bind info of type 11
        // then holds WeChat's nickname.
        LoginWindow.tap("WeChat");
        AccountCenter.weChatAnswers("oWx-ada", "Ada");
        JSONObject answer = received("nativeFPAccountAuthCallback", 1).get(0);
        assertEquals(answer.getString("socialToken"), UnityBridge.findCurrentSessionKey());
        assertEquals("Ada", AccountManager.getInstance().getFpUser().getBindInfo(11).displayName);
    }

    @Test
    public void theWeChatEntryHandlesEachNewAnswerAndNoOtherResponse() throws Exception {
        SocialServer.start();
        tapWeChatRow(true);
        // The WeChat entry activity is started with a cancel answer, which shows the cancel toast.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, AccountCenter.weChatAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, null)).setup();
        assertEquals("用户取消微信登录，请重试", ShadowToast.getTextOfLatestToast());
        // newIntent delivers a further answer to the same activity; the denied code appears in the
        // failure toast.
        entry.newIntent(AccountCenter.weChatAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("微信登录失败:-4", ShadowToast.getTextOfLatestToast());
        // a share's answer is not the sign-in's
        WeChatHelper.getInstance().onResp(new SendMessageToWX.Resp());
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is unchanged, so the share response was ignored.
        assertEquals("微信登录失败:-4", ShadowToast.getTextOfLatestToast());
        // a code that WeChat's server refuses (used or expired) is a failure, not a sign-in
        entry.newIntent(AccountCenter.weChatAnswer(BaseResp.ErrCode.ERR_OK, "used-code"));
        // The code goes to the social server first, so the test waits for the toast text to
        // change.
        waitFor(() -> !"微信登录失败:-4".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("微信登录失败:40029", ShadowToast.getTextOfLatestToast());
        // The row stays unbound after the refusal.
        assertTrue(AccountCenter.shows().endsWith("微信: Not bound"));
    }
}
