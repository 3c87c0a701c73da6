/*
 * Registers net and headset listeners with the ListenUnity singleton and checks, through changes
 * made by Phone, that each new state reaches its listener once and a repeated state is not
 * reported again. Each unregister call stops only its own reports. Both listeners write into one
 * list, and heard() idles the main looper so posted broadcasts run, then returns and empties what
 * was heard.
 */
package com.lorlabex.utilities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;

import com.ObdeVio.IHeadsetChange;
import com.ObdeVio.INetChange;
import com.ObdeVio.ListenUnity;
import com.lorlabex.start.Phone;
import com.lorlabex.ww2.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Network and headset changes reach the interfaces the game implements, each once. */
@RunWith(RobolectricTestRunner.class)
public class ListenUnityTest {

    private final List<String> heard = new ArrayList<>();
    /**
     * Records net states as numbers; below, mobile shows as 1, wifi as 2 and none as 0.
     */
    private final INetChange net = state -> heard.add("net " + state);
    private final IHeadsetChange headset = state -> heard.add("headset " + state);
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Starting on mobile makes the first report at registration a 1.
        Phone.network("mobile");
    }

    private List<String> heard() {
        // The broadcasts run on the main looper; without idling, nothing would be heard yet.
        ShadowLooper.idleMainLooper();
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    /** One test: ListenUnity is a process-wide singleton that keeps its context and last state. */
    @Test
    public void reportsNetworkAndHeadsetChangesOnceUntilUnregistered() {
        ListenUnity.getInstance().registerNetChange(game, net);
        ListenUnity.getInstance().registerHeadsetChange(game, headset);
        // Net registration reports the current state at once; headset registration adds nothing
        // here.
        assertEquals(List.of("net 1"), heard());

        Phone.network("wifi");
        // The second wifi leaves the state unchanged and gives no report.
        Phone.network("wifi");
        Phone.network("none");
        assertEquals(List.of("net 2", "net 0"), heard());
        assertEquals(0, ListenUnity.getInstance().isNetWorkConnected());

        Phone.headset(1);
        // Three changes give only two reports, 1 then 0, because an event that keeps the same
        // state is dropped.
        Phone.bluetoothHeadset(BluetoothHeadset.STATE_CONNECTED);
        Phone.bluetoothHeadset(BluetoothHeadset.STATE_CONNECTING);
        assertEquals(List.of("headset 1", "headset 0"), heard());

        // Only the net listener goes; the headset listener still reports below.
        ListenUnity.getInstance().unregisterNetchange();
        Phone.network("wifi");
        assertEquals(List.of(), heard());
        Phone.headset(0);
        assertEquals(List.of("headset 1"), heard());

        // Re-registering at once reports wifi, the state set while net was unregistered.
        ListenUnity.getInstance().registerNetChange(game, net);
        assertEquals("net 2", heard().get(0));
        // unregister removes both listeners, so neither change below is heard.
        ListenUnity.getInstance().unregister();
        Phone.network("mobile");
        Phone.headset(0);
        assertEquals(List.of(), heard());
    }
}
