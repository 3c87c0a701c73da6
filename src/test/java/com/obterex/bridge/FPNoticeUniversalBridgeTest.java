/*
 * Drives FPNoticeUniversalBridge as the game does and checks the JSON it sends back. setUp starts
 * the stub NoticeServer, clears UnityPlayer's recorded messages, names the game object NoticeU and
 * inits the bridge with the server's key. Each test then calls isShow, isNewData, open or close
 * and reads the replies in order through next(). next() idles the main looper and polls the
 * recorded messages for FPSDKNoticeUniversalCallback. The counter seen makes each reply read
 * exactly once.
 */
package com.obterex.bridge;

import android.os.Looper;

import com.lorlabex.start.FunPage;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.milavia.sdk.base.utils.FunViewManager;
import com.obterex.sdk.notice.view.FPH5View;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.NoticeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The universal notice from Unity: FPNoticeUniversalBridge over FPNoticeSDK, against the stub
 * notice server's /sdk/announce and page.
 */
@RunWith(RobolectricTestRunner.class)
public class FPNoticeUniversalBridgeTest {

    /**
     * The URL NoticeServer.start returned; init sends it as apiUrl, and open's page must begin
     * with it.
     */
    private String base;
    /**
     * How many callback messages next() has already returned, so also the index of the one it
     * waits for; JUnit makes a new test instance per test, so it starts at 0 each time.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        // A resumed UnityPlayerActivity is up before any bridge call.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        base = NoticeServer.start(0);
        // next() indexes every recorded message from 0, so messages left from an earlier test
        // would shift what it returns.
        UnityPlayer.clearSentMessages();
        FPNoticeUniversalBridge.setGameObject("NoticeU");
        init(NoticeServer.API_KEY);
    }

    @After
    public void tearDown() {
        // The bridge is closed and its posted work idled before the server stops, so a close
        // started here finishes within this test.
        FPNoticeUniversalBridge.close();
        idle();
        NoticeServer.stop();
    }

    @Test
    public void isShowAsksTheServerAndIsFalseWhenItCannot() throws Exception {
        FPNoticeUniversalBridge.isShow(query("1", "en"));
        // A server that knows the key answers code 0, an empty message and isShow true.
        assertEquals("{\"code\":0,\"type\":\"isShow\",\"message\":\"\",\"data\":{\"isShow\":true}}", next().toString());

        // a key the server does not hold
        init("not-the-game-key");
        // Reinit swaps the key; seen keeps counting, so next() returns only this call's answer.
        FPNoticeUniversalBridge.isShow(query("1", "en"));
        assertFalse(next().getJSONObject("data").getBoolean("isShow"));

        // no server
        init(NoticeServer.API_KEY);
        // Stopped after init, so the bridge still holds the server's URL; the expected answer is
        // isShow false rather than no message, which would make next() fail after 5 s.
        NoticeServer.stop();
        FPNoticeUniversalBridge.isShow(query("1", "en"));
        assertFalse(next().getJSONObject("data").getBoolean("isShow"));
    }

    @Test
    public void isNewDataComparesWithTheAnnouncementLastOpenedOfItsKind() throws Exception {
        assertEquals(1, isNewData("1"));
        // open reads its own "open" reply, so the following next() belongs to isNewData.
        open("1");
        assertEquals(0, isNewData("1"));
        // the game's notices keep their own mark
        assertEquals(1, isNewData("2"));

        // A new en announcement for game 1001 makes scene 1 report 1 again even though it was
        // opened.
        NoticeServer.post("1001", "en", "Tank week", "Heavy tanks cost half this week.");
        assertEquals(1, isNewData("1"));
    }

    @Test
    public void openShowsThePageUntilClosedAndTellsTheGame() throws Exception {
        assertEquals("open", open("1"));
        String page = FunPage.load();
        // FunPage.load() gives the status and URL loaded: appId, channel and subChannel from init,
        // then country, which the test leaves open.
        assertTrue(page, page.startsWith("200 " + base + "?game_project=1001&os=android&channel=google&sub_channel=gp&country="));
        // These values come from query() and its scene, so changing query() means changing this
        // check.
        assertTrue(page, page.contains("&lang=en&") && page.contains("&account_id=a-7&server_id=s-3&role_id=r-9&role_level=12&") && page.contains("&type=1&"));
        // the loading view is over the page until it has loaded
        assertEquals(2, FunViewManager.getViews("fp-notice").size());
        // Ends the page load; only the page view stays under fp-notice.
        FunPage.loaded();
        assertEquals(1, FunViewManager.getViews("fp-notice").size());

        // Closing from the page removes it and sends the game a "close" message.
        FunPage.tapClose();
        assertNull(FunPage.top());
        assertEquals("close", next().getString("type"));
    }

    @Test
    public void closeClosesTheNoticeWindows() throws Exception {
        open("2");
        assertTrue(FunPage.top() instanceof FPH5View);

        // Close called by the game works too; idle lets the view removal run before the count is
        // checked.
        FPNoticeUniversalBridge.close();
        idle();
        assertTrue(FunViewManager.getViews("fp-notice").isEmpty());
        assertEquals("close", next().getString("type"));
    }

    /**
     * Builds the init JSON by concatenation, so a key containing a quote would break it; only
     * apiKey changes between calls.
     */
    private void init(String apiKey) {
        FPNoticeUniversalBridge.init("{\"apiUrl\":\"" + base + "\",\"appId\":\"1001\",\"channel\":\"google\",\"subChannel\":\"gp\","
                + "\"jsonData\":{\"apiKey\":\"" + apiKey + "\",\"apiIV\":\"" + NoticeServer.API_IV + "\"}}");
    }

    private static String query(String scene, String lang) {
        return "{\"scene\":\"" + scene + "\",\"lang\":\"" + lang + "\",\"accountId\":\"a-7\",\"serverId\":\"s-3\",\"roleId\":\"r-9\",\"roleLevel\":\"12\"}";
    }

    private int isNewData(String scene) throws Exception {
        FPNoticeUniversalBridge.isNewData(query(scene, "en"));
        return next().getJSONObject("data").getInt("isNewData");
    }

    /** Opens the notice: the message the game gets at once. */
    private String open(String scene) throws Exception {
        FPNoticeUniversalBridge.open(query(scene, "en"));
        return next().getString("type");
    }

    /** The next FPSDKNoticeUniversalCallback message, waiting up to 5 s for the server's answer. */
    private JSONObject next() throws Exception {
        // 5000 ms at 20 ms sleeps is about 250 rounds.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // Bridge callbacks posted to the main looper are only sent once it runs them.
            idle();
            List<String> all = new ArrayList<>();
            // Each recorded message is game object, method and payload; only NoticeU's
            // FPSDKNoticeUniversalCallback ones count.
            for (String[] m : UnityPlayer.sentMessages()) {
                if (m[0].equals("NoticeU") && m[1].equals("FPSDKNoticeUniversalCallback")) {
                    all.add(m[2]);
                }
            }
            // The list is rebuilt each round, so a message arriving later in the wait still lands
            // at index seen.
            if (all.size() > seen) {
                return new JSONObject(all.get(seen++));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no FPSDKNoticeUniversalCallback after " + seen);
    }

    private static void idle() {
        // Runs every task queued on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
