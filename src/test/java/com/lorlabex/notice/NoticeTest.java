/*
 * Tests the notice module as the game would drive it through UnityBridge, against a local stub
 * notice server. Each test configures the bridge with init, opens windows with open, and then
 * reads the bridge's answers in order from the messages sent to Unity: next waits for the next
 * unread one and advances the field seen, while drain reads the rest without advancing. The setup
 * starts the server and clears earlier Unity messages, and the teardown lets pending answers
 * arrive before the server stops.
 */
package com.lorlabex.notice;

import android.os.Looper;
import android.view.ViewGroup;

import com.lorlabex.notice.unity.UnityBridge;
import com.lorlabex.notice.view.KGNoticeView;
import com.lorlabex.start.PushNoticeHost;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.NoticeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    /**
     * Base URL returned by NoticeServer.start and passed to init as noticeBaseUrl.
     */
    private String base;
    /**
     * Index into callbacks() of the next unread answer; it starts at 0 because setUp clears all
     * sent messages.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        base = NoticeServer.start(0);
        // Clearing here keeps seen and callbacks() counting from the same start; the game object
        // must be "NoticeGO" because callbacks() keeps only messages for it.
        UnityPlayer.clearSentMessages();
        UnityBridge.setGameObject("NoticeGO");
    }

    @After
    public void tearDown() throws Exception {
        // closed windows ask the server again: let those answers come before the next test
        UnityBridge.cleanAllNoticeWindow();
        // 15 rounds of idle plus 20 ms give the closing windows' server requests about 300 ms to
        // answer before the server stops.
        for (int i = 0; i < 15; i++) {
            idle();
            Thread.sleep(20);
        }
        NoticeServer.stop();
    }

    @Test
    public void initAsksTheServerAndAnswersTheGame() throws Exception {
        init(base, "1001", "en", "p-new");
        JSONObject data = next().getJSONObject("data");
        assertEquals("initNotice", data.getString("type"));
        assertTrue(data.getBoolean("isNotice"));
        assertTrue(data.getBoolean("isDot"));

        // a game without notices
        init(base, "2002", "en", "p-new");
        assertInit(next(), false, false);
    }

    @Test
    public void failuresAnswerNoNoticeAndNoDot() throws Exception {
        // the server answers with an error code (no game id)
        init(base, "", "en", "p-1");
        assertInit(next(), false, false);

        // the server can't be reached
        NoticeServer.stop();
        init(base, "1001", "en", "p-1");
        assertInit(next(), false, false);
    }

    @Test
    public void noticeWindowShowsThePageReportsOpenAndCloseAndAsksAgain() throws Exception {
        init(base, "1001", "en", "p-reader");
        assertInit(next(), true, true);
        open("login", "tk-1");
        JSONObject opened = next().getJSONObject("data");
        assertEquals("openNotice", opened.getString("event"));
        assertEquals("tk-1", opened.getString("track_key"));
        assertEquals("login", opened.getString("action"));

        String page = PushNoticeHost.noticePage();
        // noticePage returns "status url", so a passing check means the server answered 200 for a
        // URL carrying the gameid, lang and fpid given to init.
        assertTrue(page, page.startsWith("200 " + base + "/notice?gameid=1001&lang=en&fpid=p-reader"));

        PushNoticeHost.noticeLink("/reloadWindow");
        assertNotNull(KGWindowManager.getNativeWindow(KGNoticeView.class));

        PushNoticeHost.noticeLink("/closeWindow");
        assertNull(KGWindowManager.getNativeWindow(KGNoticeView.class));
        assertEquals("closeNotice", next().getJSONObject("data").getString("event"));
        // asked again: the page was read, so no dot
        assertInit(next(), true, false);
    }

    @Test
    public void loadErrorShowsTheOfflinePageWhoseRefreshRetries() throws Exception {
        init(base, "1001", "ru", "p-off");
        next();
        open("button", "tk-2");
        String failing = PushNoticeHost.noticePage().substring(4);

        String offline = PushNoticeHost.noticeLoadError();
        assertTrue(offline, offline.startsWith("file:///android_asset/notice-offline/offline.html?clientWidth="));
        String html = new String(RuntimeEnvironment.getApplication().getAssets().open("notice-offline/offline.html").readAllBytes());
        assertTrue(html.contains("http://lorlabex.notice.com/refresh"));

        // Following the offline page's refresh link loads the failing notice URL again, which
        // noticeLink reports as the last loaded URL.
        assertEquals(failing, PushNoticeHost.noticeLink("http://lorlabex.notice.com/refresh"));
    }

    @Test
    public void cleanAllNoticeWindowClosesEveryNoticeWindow() throws Exception {
        init(base, "1001", "en", "p-2");
        next();
        open("a", "t1");
        open("b", "t2");
        assertEquals(2, windows());

        UnityBridge.cleanAllNoticeWindow();
        idle();
        assertEquals(0, windows());
        int closed = 0;
        // drain also returns the two unread openNotice messages; optString gives "" for a message
        // without an event, so only closeNotice answers are counted.
        for (JSONObject m : drain()) {
            closed += "closeNotice".equals(m.getJSONObject("data").optString("event")) ? 1 : 0;
        }
        assertEquals(2, closed);
    }

    private static void init(String base, String gameId, String lang, String fpid) {
        // The config is built by string concatenation, so arguments must not contain quotes; an
        // empty gameId yields "gameId":"".
        UnityBridge.init("{\"noticeBaseUrl\":\"" + base + "\",\"userInfo\":{\"gameId\":\"" + gameId
                + "\",\"lang\":\"" + lang + "\",\"fpid\":\"" + fpid + "\",\"pkgChannel\":\"google\"}}");
    }

    private static void open(String action, String trackKey) {
        UnityBridge.sendMessage("{\"method\":\"openNoticeUI\",\"parameters\":{\"action\":\"" + action
                + "\",\"bi_track_key\":\"" + trackKey + "\",\"is_opened_voice\":1}}");
        // Idling runs the bridge's main-thread posts, so the window exists and openNotice has been
        // sent before the test goes on.
        idle();
    }

    private static void assertInit(JSONObject msg, boolean isNotice, boolean isDot) throws Exception {
        // Every answer checked here, failures included, must carry code 0.
        assertEquals(0, msg.getInt("code"));
        JSONObject data = msg.getJSONObject("data");
        assertEquals("initNotice", data.getString("type"));
        assertEquals(isNotice, data.getBoolean("isNotice"));
        assertEquals(isDot, data.getBoolean("isDot"));
    }

    private static int windows() {
        // Only direct children of the activity's content view are counted.
        ViewGroup content = KGTools.getActivityContentView(KGTools.getActivity());
        int n = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            n += content.getChildAt(i) instanceof KGNoticeView ? 1 : 0;
        }
        return n;
    }

    /** The next nativeNoticeCallback message, waiting up to 5 s for the server's answer. */
    private JSONObject next() throws Exception {
        // Polls every 20 ms for up to 5 s, idling the main looper each round so that posts from
        // background HTTP work run and can send their answers.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            List<String> all = callbacks();
            if (all.size() > seen) {
                return new JSONObject(all.get(seen++));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no nativeNoticeCallback after " + seen);
    }

    private List<JSONObject> drain() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Reads from seen to the end without advancing seen, so a later next() would return these
        // messages again.
        for (String m : callbacks().subList(seen, callbacks().size())) {
            out.add(new JSONObject(m));
        }
        return out;
    }

    private static List<String> callbacks() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages()) {
            // m holds game object, method and payload, in that order; only the payload is kept.
            if (m[0].equals("NoticeGO") && m[1].equals("nativeNoticeCallback")) {
                out.add(m[2]);
            }
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
