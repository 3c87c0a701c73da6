/*
 * Exercises the core SDK bridge as the game calls it, with UnityPlayerActivity launched by
 * Robolectric as the host and the Unity messages recorded by UnityPlayer. launch builds and
 * resumes the activity, either plain or from a deep link, and names the game object GO; received
 * polls the main looper and the wall clock until enough messages for one method arrive, since some
 * answers come after background work. Sign-in results for the social providers follow a properties
 * file whose path signIn puts into the stubs.signin system property, and the Twitter tests use the
 * SocialServer stub. tearDown clears that property, stops the server, removes SDK windows and
 * destroys the activity, because that state is static and would reach the next test.
 */
package com.lorlabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lorlabex.sdk.Social.KGTwitterHelper;
import com.lorlabex.sdk.Social.twitter.KGTwitterView;
import com.lorlabex.start.Phone;
import com.lorlabex.start.Start;
import com.lorlabex.start.WebPage;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.webview.SdkWebView;
import com.lorlabex.tools.widget.KGViewGroup;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.server.SocialServer;

/**
 * The core bridge as the game calls it, with the launcher activity as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * received() asserts that every message it collects is addressed to this object name.
     */
    private static final String GO = "KGSDKObject";

    /**
     * Held so that tearDown can destroy whichever activity the test left; one test swaps in a
     * second activity.
     */
    private ActivityController<UnityPlayerActivity> controller;

    @Before
    public void setUp() {
        UnityPlayer.clearSentMessages();
        // Cleared here as well, so no sign-in data is configured until a test calls signIn.
        System.clearProperty("stubs.signin");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stubs.signin");
        SocialServer.stop();
        // windows and activities are static state of the SDK: leave none to the next test
        KGWindowManager.cleanAllNativeWindow();
        shadowOf(Looper.getMainLooper()).idle();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private UnityPlayerActivity launch(String uri) {
        // Without a uri an explicit MAIN intent names the package and activity class; with one,
        // Start.link builds the intent that carries the link.
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).setClassName("com.lorlabex.ww2", UnityPlayerActivity.class.getName())
                : Start.link(uri);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        UnityBridge.setGameObjectName(GO);
        return controller.get();
    }

    /** The messages Unity got for that method, after the main looper and background work settle. */
    private static List<String> received(String method, int atLeast) throws InterruptedException {
        List<String> found = new ArrayList<>();
        // Up to 250 rounds, each idling 20 ms of looper time and then sleeping 20 ms of real time,
        // which bounds the wait at about 10 s.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Rebuilt from scratch each round because sentMessages keeps everything since the last
            // clear; the full list for the method is returned.
            found.clear();
            for (String[] m : UnityPlayer.sentMessages()) {
                if (m[1].equals(method)) {
                    assertEquals(GO, m[0]);
                    found.add(m[2]);
                }
            }
            // With atLeast 0 the count can't end the loop, so it runs at least 27 rounds (i > 25
            // first holds at i = 26) to let late messages in; an empty result is how tests assert
            // that nothing was sent.
            if (found.size() >= atLeast && (atLeast > 0 || i > 25)) {
                return found;
            }
            Thread.sleep(20);
        }
        // When the rounds run out it returns what it has, and the caller's assertion reports the
        // shortfall.
        return found;
    }

    private static JSONObject lastAuth() throws Exception {
        // Exactly one socialAuthCallback is allowed since the last clear, which is why tests clear
        // the Unity messages between sign-ins.
        List<String> answers = received("socialAuthCallback", 1);
        assertEquals(1, answers.size());
        return new JSONObject(answers.get(0));
    }

    private void signIn(String properties) throws Exception {
        // The properties are written to a temporary file and its path goes into stubs.signin;
        // tests call this before the sign-in they expect to succeed.
        File file = File.createTempFile("signin", ".properties");
        Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubs.signin", file.getPath());
    }

    @Test
    public void hostActivityRecordsItselfAndHandsLifecycleOn() {
        List<String> events = new ArrayList<>();
        // Only some callbacks are overridden, so pause events never enter the list and the
        // expected sequence below has no "paused".
        KGActivityLifecycle.instance().registerLifecycle("test", new KGActivityLifecycle.LifecycleCallback() {
            @Override public void onCreated(Activity a, Bundle b) { events.add("created"); }
            @Override public void onStarted(Activity a) { events.add("started"); }
            @Override public void onRestarted(Activity a) { events.add("restarted"); }
            @Override public void onResumed(Activity a) { events.add("resumed"); }
            @Override public void onStopped(Activity a) { events.add("stopped"); }
        });
        // dispatched just before "test" ("tess" hashes one lower), it unregisters itself on start
        KGActivityLifecycle.instance().registerLifecycle("tess", new KGActivityLifecycle.LifecycleCallback() {
            @Override public void onStarted(Activity a) { KGActivityLifecycle.instance().unregisterLifecycle("tess"); }
        });
        try {
            UnityPlayerActivity activity = launch(null);
            // Launching the activity must make it both KGTools' current activity and KGSDK's
            // context.
            assertEquals(activity, KGTools.getActivity());
            assertEquals(activity, KGSDK.getInstance().getContext());
            controller.pause().stop().restart().resume();
            // The full sequence must arrive even though "tess" unregisters itself during the first
            // start dispatch, so removal during dispatch must not drop or repeat calls to "test".
            assertEquals(List.of("created", "started", "resumed", "stopped", "restarted", "started", "resumed"), events);
        } finally {
            // Done in finally so a failed assertion still leaves no callbacks in the static
            // lifecycle registry.
            KGActivityLifecycle.instance().unregisterLifecycle("test");
            KGActivityLifecycle.instance().unregisterLifecycle("tess");
        }
    }

    @Test
    public void staysInForegroundWhenAnotherGameActivityReplacesIt() {
        launch(null);
        // The old activity pauses before the new one starts and is stopped and destroyed only
        // after the new one has resumed, as on a real switch; the foreground flag must survive
        // that, and pausing the new one clears it.
        ActivityController<UnityPlayerActivity> old = controller.pause();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        old.stop().destroy();
        assertTrue(KGActivityLifecycle.isAppInForeground);
        controller.pause();
        assertFalse(KGActivityLifecycle.isAppInForeground);
    }

    @Test
    public void backKeyGoesToTheTopSdkWindow() {
        UnityPlayerActivity activity = launch(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // the web window is not cancelable: the key is swallowed and the window stays
        SdkWebView web = new SdkWebView("about:blank", "{}", null);
        KGTools.showKGView(web);
        KGViewGroup plain = new KGViewGroup(activity);
        KGTools.showKGView(plain);
        shadowOf(Looper.getMainLooper()).idle();

        // onKeyDown returns true both times: the key is consumed even when the window refuses to
        // close.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(plain.getParent());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(web.getParent());
    }

    @Test
    public void initAnswersTheLogHandler() throws Exception {
        launch(null);
        UnityBridge.setKGSDKLogHandler();
        // logEnable 1 turns debug logging on; setLogEnable(false) then turns it off again.
        UnityBridge.initNativeSDK("{\"logEnable\":1}");
        assertTrue(KGLog.isLogD());
        UnityBridge.setLogEnable(false);
        assertFalse(KGLog.isLogD());
        // Malformed JSON makes init send the exception text through the log handler as the second
        // log message.
        UnityBridge.initNativeSDK("{not json");
        List<String> logs = received("nativeSDKLogCallback", 2);
        assertEquals("native sdk init success.", logs.get(0));
        assertTrue(logs.get(1), logs.get(1).startsWith("org.json.JSONException"));
    }

    @Test
    public void deepLinksReachTheGameOnLaunchReplayAndNewIntent() throws Exception {
        launch("ww2game://launch?from=mail");
        UnityBridge.setDeepLinkHandler();
        // The launch link is held until setDeepLinkHandler is called, and the link in this new
        // intent is delivered after it.
        controller.newIntent(Start.link("ww2game://open?id=7"));
        // a new intent without data replaces the stored link, so nothing is replayed afterwards
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // Because of the data-less intent before it, this second registration replays nothing, so
        // exactly the two links arrive, in order.
        UnityBridge.setDeepLinkHandler();
        assertEquals(List.of("ww2game://launch?from=mail", "ww2game://open?id=7"), received("receiveDeepLinkMessage", 2));
    }

    @Test
    public void deviceGettersAnswerFromTheDevice() {
        launch(null);
        UnityBridge.initNativeSDK("{}");
        String id = UnityBridge.getDeviceId();
        // The id must be 32 lowercase hex characters and the same on a second call.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, UnityBridge.getDeviceId());
        assertEquals("android", UnityBridge.getOsName());
        // These expectations are the Robolectric environment's: API level 35, an en-US locale and
        // no Play services.
        assertEquals(35, UnityBridge.getAndroidVersion());
        assertEquals("en", UnityBridge.getDeviceLanguage());
        assertEquals("US", UnityBridge.getCountryCode());
        // The resolution string starts with width*height and may carry more after it.
        assertTrue(UnityBridge.getResolutionInfo(), UnityBridge.getResolutionInfo().matches("\\d+\\*\\d+.*"));
        assertTrue(UnityBridge.getCurrentTimeZone().matches("[+-]\\d\\d:\\d\\d"));
        // The parse calls fail the test with NumberFormatException if the RAM or CPU value is not
        // numeric.
        Long.parseLong(UnityBridge.getRamMB());
        Integer.parseInt(UnityBridge.getCPUMaxFreqKHz());
        assertTrue(UnityBridge.getRemainingStorageMB() >= 0);
        assertFalse(UnityBridge.checkGooglePlayServices());
    }

    @Test
    public void vkSignsInWithVkIdOrReportsCancel() throws Exception {
        launch(null);
        UnityBridge.initNativeSDK("{}");
        UnityBridge.socialAuth("vk");
        // Without sign-in data VK answers errorCode 43001, the cancel case.
        assertEquals(43001, lastAuth().getInt("errorCode"));

        UnityPlayer.clearSentMessages();
        signIn("vkid.userId=7\nvkid.token=t7\nvkid.email=v@k\nvkid.firstName=Vi\nvkid.lastName=Ka\n");
        UnityBridge.socialAuth("vk");
        JSONObject ok = lastAuth();
        assertEquals(0, ok.getInt("errorCode"));
        // With sign-in data the answer's socialToken is the configured vkid.token.
        assertEquals("t7", ok.getString("socialToken"));
    }

    @Test
    public void googleWithoutPlayServicesAnswersItsError() throws Exception {
        launch(null);
        UnityBridge.initNativeSDK("{\"googleClientId\":\"123-abc.apps.googleusercontent.com\"}");
        UnityBridge.socialAuth("google");
        // A client id is configured but Play services are absent, so Google answers errorCode
        // 42001.
        assertEquals(42001, lastAuth().getInt("errorCode"));
    }

    @Test
    public void playGamesSignsInTheNamedPlayer() throws Exception {
        signIn("playgames.playerId=p1\nplaygames.displayName=Pat\nplaygames.serverAuthCode=code\n");
        launch(null);
        UnityBridge.initNativeSDK("{}");
        // A method nobody sends only waits out its 27 rounds, letting the queued work from init
        // run before sign-in starts.
        received("none", 0);
        UnityBridge.socialAuth("play_games");
        JSONObject ok = lastAuth();
        assertEquals(0, ok.getInt("errorCode"));
        assertEquals("p1", ok.getString("socialId"));
    }

    @Test
    public void discordAnswersFromTheRedirectUrl() throws Exception {
        launch(null);
        // The redirect URL configured here is the one the window's WebViewClient matches in the
        // calls below.
        UnityBridge.initNativeSDK("{\"discord\":{\"clientId\":\"app1\",\"redirect\":\"https://game.example/discord\"}}");
        WebView web = openDiscord();
        // a redirect with another state is refused and closes the window
        web.getWebViewClient().shouldOverrideUrlLoading(web, "https://game.example/discord?code=c1&state=x");
        // The mismatched state ends the attempt with errorCode 40102.
        assertEquals(40102, lastAuth().getInt("errorCode"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(KGWindowManager.getNativeWindow(SdkWebView.class));

        UnityPlayer.clearSentMessages();
        web = openDiscord();
        // Each window generates its own state, read back from the authorize URL it loaded.
        String state = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
        // A URL other than the redirect returns false, so the web view goes on loading it itself.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://discord.com/login"));
        // The redirect with the matching state is consumed (true), and its code becomes the
        // socialToken.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://game.example/discord?code=c1&state=" + state));
        JSONObject ok = lastAuth();
        assertEquals(0, ok.getInt("errorCode"));
        assertEquals("c1", ok.getString("socialToken"));
    }

    /** socialAuth("discord") as the game calls it, a second after any earlier tap. */
    private static WebView openDiscord() {
        // After the call, idling lets the window be added so getNativeWindow can find it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UnityBridge.socialAuth("discord");
        shadowOf(Looper.getMainLooper()).idle();
        SdkWebView window = (SdkWebView) KGWindowManager.getNativeWindow(SdkWebView.class);
        assertNotNull(window);
        return findWebView(window);
    }

    /** Twitter's OAuth 2 path is taken with a client id, OAuth 1.0a without one (as at a first init). */
    private void twitter(String clientId) throws Exception {
        // Clearing the static helper by reflection makes the next init act as a first one, so the
        // client id passed here picks the OAuth path.
        Field helper = KGTwitterHelper.class.getDeclaredField("kgTwitterAuthHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        // The social stub server is stopped again in tearDown.
        SocialServer.start();
        UnityBridge.initNativeSDK("{\"twitter\":{\"client_id\":\"" + clientId + "\",\"callback_url\":\"ww2game://twitter\"}}");
        UnityBridge.socialAuth("twitter");
    }

    private static JSONObject socialToken(JSONObject answer) throws Exception {
        assertEquals(0, answer.getInt("errorCode"));
        // The answer's socialToken is Base64 of a JSON object; this asserts success and returns
        // that decoded object.
        return new JSONObject(new String(Base64.getDecoder().decode(answer.getString("socialToken")), StandardCharsets.UTF_8));
    }

    @Test
    public void twitterOAuth2GoesThroughTheBrowserAndTheRedirectIntentToAToken() throws Exception {
        UnityPlayerActivity activity = launch(null);
        twitter("tw-app");
        // The OAuth 2 path opens the authorize URL as an external activity, captured here from the
        // activity's shadow.
        Uri authorize = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("tw-app", authorize.getQueryParameter("client_id"));

        // the redirect comes back as a new intent; one with another state is ignored
        controller.newIntent(Start.link("ww2game://twitter?state=wrong&code=c"));
        // With atLeast 0 this waits the minimum rounds and requires that no callback arrived.
        assertTrue(received("socialAuthCallback", 0).isEmpty());
        // the right state with a code that Twitter did not hand out: the token step refuses it
        String state = authorize.getQueryParameter("state");
        controller.newIntent(Start.link("ww2game://twitter?code=c&state=" + state));
        assertEquals("Twitter: Bad Request", lastAuth().getString("errorMessage"));

        UnityPlayer.clearSentMessages();
        // A fresh attempt finished through Phone.browser as rex_ww2 must end with a bearer token.
        UnityBridge.socialAuth("twitter");
        Phone.browser(activity, "rex_ww2");
        assertEquals("bearer", socialToken(lastAuth()).getString("token_type"));
    }

    @Test
    public void twitterOAuth1SignsInOnTwitterPageInItsWindow() throws Exception {
        launch(null);
        twitter("");
        // Polls for up to about 10 s until the KGTwitterView window exists, since it appears after
        // background work.
        for (int i = 0; i < 250 && KGWindowManager.getNativeWindow(KGTwitterView.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        WebPage.twitter("rex_ww2");
        JSONObject answer = lastAuth();
        assertEquals("rex_ww2", answer.getString("socialName"));
        // The OAuth 1.0a token must start with the user's socialId followed by "-".
        assertTrue(socialToken(answer).getString("oauth_token").startsWith(answer.getString("socialId") + "-"));
    }

    @Test
    public void emptyOrUnknownSocialTypeSendsNothing() throws Exception {
        launch(null);
        // Empty, null, unsupported and unknown types must produce no callback at all.
        UnityBridge.socialAuth("");
        UnityBridge.socialAuth(null);
        UnityBridge.socialAuth("wechat");
        UnityBridge.socialAuth("myspace");
        assertTrue(received("socialAuthCallback", 0).isEmpty());
    }

    @Test
    public void screenAndSystemQueries() {
        UnityPlayerActivity activity = launch(null);
        // Robolectric's display has no notch, and notifications count as enabled.
        assertFalse(UnityBridge.isNotchScreen());
        assertEquals(0, UnityBridge.getNotchWidth());
        assertFalse(UnityBridge.isMiuiPreinstallApp());
        assertTrue(UnityBridge.isNotificationEnable());

        UnityBridge.showMessageBox("Title", "Body", "OK", "Cancel");
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowDialog returns the dialog shown most recently, which must be the message box with
        // OK as its positive button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        UnityBridge.openNotificationSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Opening notification settings starts the app notification settings screen for this
        // package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.lorlabex.ww2", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertTrue(UnityBridge.getAssetsJsonConfig("KGTwitterConfig.json").contains("oauth_consumer_key"));
        // A missing asset name and a null name both give null rather than an exception.
        assertNull(UnityBridge.getAssetsJsonConfig("missing.json"));
        assertNull(UnityBridge.getAssetsJsonConfig(null));
    }

    @Test
    public void tappedPushIsHandedToTheMessageWriter() throws Exception {
        UnityPlayerActivity activity = launch(null);
        Intent tap = new Intent();
        // The "from" extra marks the intent as a push; the message id and the remaining extras
        // form the message.
        tap.putExtra("from", "1234");
        tap.putExtra("google.message_id", "m-1");
        tap.putExtra("gift", "gold");
        controller.newIntent(tap);
        // an intent without a sender is no push
        controller.newIntent(new Intent().putExtra("google.message_id", "m-2"));
        File written = new File(activity.getFilesDir(), "firebase-messages.jsonl");
        // The file is written in the background: poll up to 2 s (100 × 20 ms) for it, then wait
        // 100 ms more so a line from the second intent would have landed before the single-line
        // check.
        for (int i = 0; i < 100 && !written.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        List<String> lines = Files.readAllLines(written.toPath());
        assertEquals(1, lines.size());
        JSONObject message = new JSONObject(lines.get(0));
        assertEquals("m-1", message.getString("messageId"));
        // Extras other than the sender and message id end up under data.
        assertEquals("gold", message.getJSONObject("data").getString("gift"));
    }

    /**
     * Searches direct children only and throws AssertionError when none is a WebView.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof WebView) {
                return (WebView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no web view");
    }
}
