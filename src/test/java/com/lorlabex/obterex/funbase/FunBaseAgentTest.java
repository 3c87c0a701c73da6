/*
 * Robolectric tests that start the Unity host activity and check how the FunSdk layer is wired to
 * it. FunSdk must see the running activity and log each lifecycle step it is handed. Its views
 * become native windows in KGWindowManager, where the back key and the clean-all call remove them
 * according to whether they are cancelable or clearable. A second test sets a right-to-left locale
 * before building the activity and checks the layout and version helpers. tearDown clears the
 * windows and drains the main looper before destroying the activity, so no window outlives a test.
 */
package com.lorlabex.obterex.funbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunLanguageUtils;
import com.milavia.sdk.base.utils.FunStrUtil;
import com.milavia.sdk.base.utils.FunViewManager;
import com.milavia.sdk.base.widget.fun_view.FPWebLayoutView;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter: KGSDK creates FunBaseAgent, which joins the milavia views and lifecycle to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class FunBaseAgentTest {

    /**
     * Smallest concrete FunViewGroup: the type parameter is the class itself, so the builder-style
     * setters return Box and can be chained.
     */
    static class Box extends FunViewGroup<Box> {
        Box(Context context) {
            super(context);
        }
    }

    /**
     * Assigned by each test; tearDown drives it through pause, stop and destroy, so every test
     * must build it first.
     */
    private ActivityController<UnityPlayerActivity> controller;

    @After
    public void tearDown() {
        // Windows go before the activity does, and the looper is drained so that removals posted
        // to it run while the activity still exists.
        KGWindowManager.cleanAllNativeWindow();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    /**
     * Sends a back key-down to the activity, then drains the looper because closing a view is done
     * by posted work; returns whether the activity consumed the key.
     */
    private boolean back() {
        boolean consumed = controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    /**
     * Topmost native window of the FunBaseAgent.ViewImpl class, unwrapped to the FunSdk view it
     * holds, or null when no such window is open.
     */
    private Object top() {
        FunBaseAgent.ViewImpl top = (FunBaseAgent.ViewImpl) KGWindowManager.getNativeWindow(FunBaseAgent.ViewImpl.class);
        return top == null ? null : top.getRealView();
    }

    @Test
    public void funViewsAreHostWindowsAndTheHostReachesFunSdk() {
        // After setup runs the activity through create, start and resume, FunSdk must hand back
        // this very activity instance.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        assertSame(activity, FunSdk.getActivity());

        // FunSdk logs each lifecycle step it is handed
        KGSDK.getInstance().setLogEnable(true);
        // Earlier log lines are dropped, and only messages starting with "[FunSdk|on" are kept, so
        // other FunSdk output cannot disturb the order checked below.
        ShadowLog.clear();
        controller.pause().stop().restart().resume();
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FunLog.TAG)) {
            if (item.msg.startsWith("[FunSdk|on")) {
                events.add(item.msg);
            }
        }
        // The restart shows up as onStarted and is followed by onResumed; no separate restart
        // entry is expected.
        assertEquals("[[FunSdk|onPaused], [FunSdk|onStopped], [FunSdk|onStarted], [FunSdk|onResumed]]", events.toString());

        // a web page (not cancelable) under a cancelable view
        FPWebLayoutView web = new FPWebLayoutView.Builder(activity).show("http://127.0.0.1:9/page", new HashMap<>());
        // The box is shown after the page, so it sits above the page in the window stack.
        Box box = new Box(activity).setGroupAndViewId("test", "box").setCancelable(true);
        FunViewManager.showView(box);
        // Showing is posted to the main looper, so idle is needed before top() can see the box.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(box, top());

        // the back key closes the cancelable one, the other swallows it
        assertTrue(back());
        assertNull(box.getParent());
        assertSame(web, top());
        // A second back is still reported as consumed, although the page stays on top.
        assertTrue(back());
        assertSame(web, top());

        // closing all closes the clearable ones only
        Box other = new Box(activity).setGroupAndViewId("test", "other").setCancelable(true);
        FunViewManager.showView(other);
        // At this point other sits above the page; after the clean-all and a drained looper, only
        // the page is left.
        KGWindowManager.cleanAllNativeWindow();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(other.getParent());
        assertSame(web, top());

        // the page's close button closes it
        web.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(top());

        // The KGSDK switch is passed on to FunLog, whose isConfigDebug follows each change in both
        // directions.
        KGSDK.getInstance().setLogEnable(false);
        assertEquals(Boolean.FALSE, FunLog.isConfigDebug());
        KGSDK.getInstance().setLogEnable(true);
        assertEquals(Boolean.TRUE, FunLog.isConfigDebug());
    }

    @Test
    public void baseHelpersFollowTheLayoutAndCompareVersions() {
        // a game laid out right to left on a right-to-left device, with no language set by init
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        // The RTL support flag on the application info must be set before the activity is built,
        // together with the Arabic right-to-left qualifier, so the activity resolves its layout as
        // right to left.
        RuntimeEnvironment.setQualifiers("ar-ldrtl");
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertFalse(FunLanguageUtils.isLTR());

        // a current version with fewer segments is not higher than a target with a non-zero extra one
        assertFalse(FunStrUtil.isBigVersion("1.0.1", "1.0"));
    }
}
