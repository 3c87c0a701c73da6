/*
 * Shows the loading spinner through Loading.show, finds the single LoadingImpl window through
 * KGWindowManager, and checks its size, its position as screen-fraction margins and its turning
 * period. A second show must reuse the same view, and hide must remove it. The main looper is
 * idled after each call so the posted UI work runs before the checks.
 */
package com.lorlabex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import com.lorlabex.common.view.Loading;
import com.lorlabex.common.view.impl.LoadingImpl;
import com.lorlabex.start.Phone;
import com.lorlabex.tools.KGWindowManager;
import com.lorlabex.tools.UIUtil;
import com.lorlabex.ww2.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Loading.show puts one turning spinner over the game at screen fractions; hide takes it away. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

    @Test
    public void showMovesOneSpinnerAndHideRemovesIt() {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Margins are these sizes times the fractions, truncated by the int cast; for example,
        // 1080 * 0.5 gives 540.
        int w = UIUtil.scWidth(), h = UIUtil.scHeight();

        Loading.show(0.5f, 0.25f, 800);
        ShadowLooper.idleMainLooper();
        LoadingImpl spinner = (LoadingImpl) KGWindowManager.getNativeWindow(LoadingImpl.class);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) spinner.getLayoutParams();
        // The three-argument form keeps the view's default size.
        assertEquals(spinner.defaultSize(), lp.width);
        assertEquals((int) (w * 0.5f), lp.leftMargin);
        assertEquals((int) (h * 0.25f), lp.topMargin);
        // The third argument becomes the animation duration in milliseconds.
        assertEquals(800, spinner.getAnimation().getDuration());

        // With four arguments the size is 120, and the screen summary shows that a period of 0
        // turns every 1000 ms.
        Loading.show(0.1f, 0.2f, 120, 0);
        ShadowLooper.idleMainLooper();
        // The existing view is moved and resized rather than a second one added.
        assertEquals(spinner, KGWindowManager.getNativeWindow(LoadingImpl.class));
        assertEquals("LoadingImpl at " + (int) (w * 0.1f) + "," + (int) (h * 0.2f) + " 120x120, turning every 1000 ms",
                Phone.onScreen(game));

        Loading.hide();
        ShadowLooper.idleMainLooper();
        assertNull(KGWindowManager.getNativeWindow(LoadingImpl.class));
        assertEquals("nothing over the game", Phone.onScreen(game));
    }
}
