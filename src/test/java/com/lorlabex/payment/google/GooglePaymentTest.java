/*
 * Robolectric tests that drive Google Play Billing purchases through the payment module's Unity
 * bridge, as the game does, with a PlayStore fake that answers each purchase as the test sets it.
 * The bridge answers through messages to the Shop object. await reads them in order and marks each
 * one read, so the next await for the same method gets the next message. init waits for the init
 * answer and then lets the owned-purchases check it starts finish, so that check's messages are
 * not mistaken for a later purchase's. PlayStore is reset before and after each test.
 */
package com.lorlabex.payment.google;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lorlabex.payment.google.unity.UnityBridge;
import com.lorlabex.ww2.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Google Play purchases through the payment module's Unity bridge, as the game calls it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentTest {

    /**
     * Ids the fake store knows; other ids, such as ww2.nothing, are not found.
     */
    private static final String GEMS = "ww2.gems.100";
    private static final String VIP = "ww2.vip.sub";

    private ActivityController<UnityPlayerActivity> controller;
    /**
     * Indices into UnityPlayer.sentMessages that await has already returned; they stay valid
     * because setUp clears the list and nothing clears it during a test.
     */
    private final Set<Integer> taken = new HashSet<>();

    /** The Play Store's answer to a purchase (OK: the user pays): only tests make the store pay. */
    private static PlayStore.Checkout checkout(int code, int state) {
        // The same code and state are returned for every product.
        return new PlayStore.Checkout() {
            @Override
            public int answer(ProductDetails product) {
                return code;
            }

            @Override
            public int purchaseState(ProductDetails product) {
                return state;
            }
        };
    }

    @Before
    public void setUp() {
        // Reset before the activity is built, so it starts against a fresh store with no checkout
        // set.
        PlayStore.reset();
        UnityPlayer.clearSentMessages();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityBridge.setGameObject("Shop");
    }

    @After
    public void tearDown() {
        PlayStore.reset();
    }

    /** The next message to Shop.method not read yet, once it arrives. */
    private JSONObject await(String method) throws Exception {
        // Polls for up to 8 seconds of real time, draining the main looper and sleeping 10 ms each
        // round, then fails the test.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String[]> sent = UnityPlayer.sentMessages();
            for (int i = 0; i < sent.size(); i++) {
                // The first unread match wins, so messages for one method come back in the order
                // they were sent.
                if (!taken.contains(i) && sent.get(i)[0].equals("Shop") && sent.get(i)[1].equals(method)) {
                    taken.add(i);
                    return new JSONObject(sent.get(i)[2]);
                }
            }
            Thread.sleep(10);
        }
        fail("no " + method);
        return null;
    }

    // lets the owned-purchases check that follows a good init finish before the test goes on
    private static void quiet() throws Exception {
        // Drains the looper, waits 300 ms for billing threads, then drains again to deliver what
        // they posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoMore(String method) throws Exception {
        quiet();
        List<String[]> sent = UnityPlayer.sentMessages();
        for (int i = 0; i < sent.size(); i++) {
            // Any unread message for that method fails the test, with the message body as the
            // failure text; already-read ones are allowed.
            assertFalse(sent.get(i)[2], !taken.contains(i) && sent.get(i)[1].equals(method));
        }
    }

    private JSONObject init(String... ids) throws Exception {
        // The product ids go to the bridge as a JSON array string.
        UnityBridge.paymentInit(new JSONArray(ids).toString());
        JSONObject init = await("nativeInitFinishCallback");
        quiet();
        return init;
    }

    private int payCode(String id) throws Exception {
        // Pays with payload p and keeps only the error code.
        UnityBridge.pay(id, "p");
        return await("nativePayFinishCallback").getInt("errorCode");
    }

    @Test
    public void initReportsProductsOfBothTypesOr52001() throws Exception {
        // The unknown id is dropped, leaving the two known products.
        JSONObject init = init(GEMS, VIP, "ww2.nothing");
        assertEquals(0, init.getInt("errorCode"));
        JSONArray products = init.getJSONArray("products");
        assertEquals(2, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            // a subscription is priced by the first phase of its first offer
            boolean gems = p.getString("productId").equals(GEMS);
            assertEquals(gems ? "0.99" : "1.99", p.getString("price_amount_micros"));
            assertEquals(gems ? "$0.99" : "$1.99", p.getString("price"));
            assertEquals("USD", p.getString("price_currency_code"));
        }

        // Init with only unknown ids fails as a whole with 52001.
        assertEquals(52001, init("ww2.nothing").getInt("errorCode"));
    }

    @Test
    public void payAsShippedIsCancelledAndUnknownItemsAre52001() throws Exception {
        init(GEMS, VIP);
        // No checkout was set, so both product types come back with 52002, and an unknown id with
        // 52001.
        assertEquals(52002, payCode(GEMS));
        assertEquals(52002, payCode(VIP));
        assertEquals(52001, payCode("ww2.nothing"));
    }

    @Test
    public void paidPurchaseIsReportedAndConsumedOnce() throws Exception {
        PlayStore.setCheckout(checkout(BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED));
        init(GEMS);
        UnityBridge.pay(GEMS, "payload-7", "uid-9");
        JSONObject purchase = await("nativePayFinishCallback");
        assertEquals(0, purchase.getInt("errorCode"));
        assertEquals(GEMS, purchase.getString("productId"));
        assertEquals("payload-7", purchase.getString("payload"));
        assertEquals("u.uid-9", new JSONObject(purchase.getString("original_json")).getString("obfuscatedAccountId"));
        assertFalse(purchase.getString("token").isEmpty());

        // owned until consumed
        assertEquals(52004, payCode(GEMS));

        // consumePurchase takes the whole purchase answer as it was sent to the game; the consume
        // answer repeats its order id and payload.
        UnityBridge.consumePurchase(purchase.toString());
        JSONObject consumed = await("nativeConsumeFinishCallback");
        assertEquals(0, consumed.getInt("errorCode"));
        assertEquals(purchase.getString("order_id"), consumed.getString("order_id"));
        assertEquals("payload-7", consumed.getString("payload"));
        // Once consumed, the product can be bought again.
        assertEquals(0, payCode(GEMS));

        // A second consume of the same purchase gets the store's ITEM_NOT_OWNED code.
        UnityBridge.consumePurchase(purchase.toString());
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, await("nativeConsumeFinishCallback").getInt("errorCode"));
    }

    @Test
    public void ownedPurchasesAreReportedAgainAfterInitAndOnRestartButAcknowledgedSubsAreNot() throws Exception {
        PlayStore.setCheckout(checkout(BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED));
        init(GEMS, VIP);
        UnityBridge.pay(VIP, "s-1");
        JSONObject sub = await("nativePayFinishCallback");
        // For a subscription, consume acknowledges instead, and its message says so.
        UnityBridge.consumePurchase(sub.toString());
        JSONObject acked = await("nativeConsumeFinishCallback");
        assertEquals(0, acked.getInt("errorCode"));
        assertTrue(acked.getString("errorMessage"), acked.getString("errorMessage").contains("acknowledge"));

        // This one-time purchase is left unconsumed.
        UnityBridge.pay(GEMS, "g-1");
        String token = await("nativePayFinishCallback").getString("token");

        // Re-init reports the unconsumed purchase once more with the same token, and the
        // acknowledged subscription not at all.
        assertEquals(0, init(GEMS, VIP).getInt("errorCode"));
        assertEquals(token, await("nativePayFinishCallback").getString("token"));
        assertNoMore("nativePayFinishCallback");

        // After stop and restart, the test expects the same unconsumed purchase to be reported
        // again, exactly once.
        controller.pause().stop();
        controller.restart().resume();
        assertEquals(token, await("nativePayFinishCallback").getString("token"));
        assertNoMore("nativePayFinishCallback");
    }

    @Test
    public void unpaidAnswersMapToTheirErrorCodes() throws Exception {
        init(GEMS);
        // Each pair maps the store's answer code to the error code the game gets; a timeout and
        // unavailable billing share 52006.
        int[][] cases = {
                {BillingResponseCode.ITEM_UNAVAILABLE, 52003},
                {BillingResponseCode.SERVICE_TIMEOUT, 52006},
                {BillingResponseCode.BILLING_UNAVAILABLE, 52006},
                {BillingResponseCode.DEVELOPER_ERROR, 52007},
                {BillingResponseCode.ERROR, 52005},
        };
        for (int[] c : cases) {
            // Every case keeps the PURCHASED state, so only the answer code varies.
            PlayStore.setCheckout(checkout(c[0], Purchase.PurchaseState.PURCHASED));
            assertEquals("billing code " + c[0], c[1], payCode(GEMS));
        }
        // a pending purchase is no paid one
        PlayStore.setCheckout(checkout(BillingResponseCode.OK, Purchase.PurchaseState.PENDING));
        // An OK answer in the PENDING state gives 52008 rather than success.
        assertEquals(52008, payCode(GEMS));
    }
}
