/*
 * Wraps the Play Billing client in a single shared instance that loads product details, starts
 * purchase flows, consumes or acknowledges purchases and reports each outcome to one
 * KGGooglePayCallback as a JSON object with an errorCode field. Every billing call goes through
 * execute, which runs it at once while the client is bound or after a new connection attempt
 * otherwise. initProductList fills mSkuDetailMap with one-time products and then subscriptions,
 * and pay looks products up in that map, so initProductList has to run first. Purchases arrive
 * through onPurchasesUpdated or checkOwnedPurchases and are turned into JSON by toPurchaseJson.
 * consumePurchase reads the same keys that JSON carries: token, productId, payload, order_id,
 * original_json and signature.
 */
package com.lorlabex.payment.google;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGActivityLifecycle;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.StrUtil;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.bi_helper.BiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kg.sdk.payment.google.Version;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor registers this instance as the client's listener, so the outcome of every
 * launchBillingFlow call arrives in onPurchasesUpdated rather than in pay.
 */
public final class KGGooglePayment implements PurchasesUpdatedListener {
    public static final String TAG = "[sdk-log-gp-pay]";
    /**
     * Created lazily by Instance and kept for the life of the process.
     */
    private static KGGooglePayment instance;

    /**
     * Built once in the constructor and shared by every call. Its connection state is mirrored in
     * isBindSuccess.
     */
    private final BillingClient mBillingClient;
    /**
     * Set by initProductList and replaced on each call. Every pay, consume and product-list result
     * is delivered here.
     */
    private KGGooglePayCallback mCallback;
    /**
     * Maps product id to its details. It is recreated on each initProductList, so products from an
     * earlier list are dropped before the new queries fill it.
     */
    private HashMap<String, ProductDetails> mSkuDetailMap;
    /**
     * Set to true only when setup finishes with OK, and cleared on a failed setup or a disconnect.
     * execute reads it to decide whether to reconnect first.
     */
    private boolean isBindSuccess;

    private KGGooglePayment() {
        Version.print();

        // Enables pending purchases for one-time products. Such purchases reach handlePurchase in
        // a state other than PURCHASED and are reported as 52008.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        mBillingClient = BillingClient
                .newBuilder(KGTools.getAppContext())
                .setListener(this)
                .enablePendingPurchases(params)
                .build();

        // Each time an activity restarts, owned purchases are queried again, so a purchase that
        // finished outside a running flow is still reported through onPayResult.
        KGActivityLifecycle.instance().registerLifecycle(new KGActivityLifecycle.LifecycleCallback() {
            @Override
            public void onRestarted(Activity activity) {
                checkOwnedPurchases();
            }
        });
    }

    /**
     * synchronized ensures that concurrent first calls create only one client and one lifecycle
     * registration.
     */
    public static synchronized KGGooglePayment Instance() {
        if (instance == null) {
            instance = new KGGooglePayment();
        }
        return instance;
    }

    /**
     * productList is a JSON array of id strings, which isSub splits by type. For example,
     * ["coins_100","vip.sub"] puts "coins_100" in the one-time list and "vip.sub" in the
     * subscription list.
     */
    public void initProductList(String productList, KGGooglePayCallback callback) {
        this.mCallback = callback;
        try {
            JSONArray productArr = new JSONArray(productList);
            List<String> productIdArr = new ArrayList<>();
            List<String> subIdArr = new ArrayList<>();

            for (int i = 0; i < productArr.length(); i++) {
                String id = productArr.getString(i);
                if (isSub(id)) {
                    subIdArr.add(id);
                } else {
                    productIdArr.add(id);
                }
            }

            mSkuDetailMap = new HashMap<>();

            // The subscription query starts only after the one-time query completes, and
            // callbackSkuDetailData runs after both. querySkuDetails always reports true, so a
            // failed query just leaves its products out of the map.
            querySkuDetails(BillingClient.ProductType.INAPP, productIdArr,
                    (object, message) ->
                            querySkuDetails(BillingClient.ProductType.SUBS, subIdArr,
                                    (o, msg) -> callbackSkuDetailData()));

        } catch (Exception e) {
            // Malformed JSON ends here, and no onGetProductList callback follows.
            KGLog.e(TAG, "[KGGooglePayment|initProductList] init product list failed", e);
        }
    }

    /**
     * Passing a null reportUserData means the account id is built from userData.
     */
    public void pay(String productId, String userData) {
        pay(productId, userData, null);
    }

    /**
     * Looks the product up in mSkuDetailMap, reports the pay start, then launches the billing flow
     * on the UI thread.
     */
    public void pay(String productId, final String userData, final String reportUserData) {
        execute(() -> {
            // 查询商品信息
            ProductDetails sku = mSkuDetailMap.get(productId);
            if (sku != null) {
                KGLog.i(TAG, "[KGGooglePayment|pay]==> sku: ", sku.toString());
                // Only subscriptions carry subscription offer details, and the first offer is
                // used. One-time products leave the token null, so setOfferToken is skipped for
                // them.
                String offerToken = null;
                if (sku.getSubscriptionOfferDetails() != null && !sku.getSubscriptionOfferDetails().isEmpty()) {
                    offerToken = sku.getSubscriptionOfferDetails().get(0).getOfferToken();
                }
                // The activity is captured here, before the hop to the UI thread, and the flow is
                // launched against it.
                final Activity activity = KGTools.getActivity();
                final List<BillingFlowParams.ProductDetailsParams> products = new ArrayList<>();
                final BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(sku);

                if (!TextUtils.isEmpty(offerToken)) {
                    builder.setOfferToken(offerToken);
                }

                products.add(builder.build());

                // 底层上报开始支付埋点
                try {
                    JSONObject bi = new JSONObject();
                    JsonUtil.put(bi, "event", "sdk_pay_start_native");
                    JsonUtil.put(bi, "productId", productId);
                    JsonUtil.put(bi, "payload", fixNull(userData));
                    JsonUtil.put(bi, "channel", "google");

                    BiHelper.sendBi(bi);

                } catch (Throwable e) {
                    Log.d(TAG, "KGGooglePayment.pay report bi error", e);
                }

                // The return value of launchBillingFlow is not read. The purchase outcome comes
                // back through onPurchasesUpdated.
                ThreadUtil.runOnUI(() -> {
                    // userData becomes the profile id, with null written as "null". The account id
                    // is "u." plus reportUserData, or userData when reportUserData is empty. For
                    // example, userData "abc" with reportUserData "" gives "u.abc", and both null
                    // give "u.null". toPurchaseJson reads these back with the profile id first.
                    BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(products)
                            .setIsOfferPersonalized(true)
                            .setObfuscatedProfileId(fixNull(userData));

                    // 如果上报用户信息存在时，将此信息作为上报的 account id
                    paramsBuilder.setObfuscatedAccountId("u." + (TextUtils.isEmpty(reportUserData) ? userData : reportUserData));

                    mBillingClient.launchBillingFlow(activity, paramsBuilder.build());

                });

            } else {
                // A product that is absent from the map, whether not yet loaded or unknown to the
                // store, is answered with 52001.
                mCallback.onPayResult(getFailJson(52001, "[GooglePlay] init productInfo fail！"));
            }
        });
    }

    /**
     * Writes the literal text "null" instead of omitting the value, so the key is always present
     * in the JSON it fills.
     */
    private static String fixNull(String userData) {
        return userData == null ? "null" : userData;
    }

    /**
     * param is a JSON object with the keys that toPurchaseJson writes. The result goes to
     * onConsumeResult, with productId and payload copied back from param.
     */
    public void consumePurchase(String param) {
        KGLog.i(TAG, "KGGooglePayment.consumePurchase: ", param);
        // After binding, the work moves off the calling thread through ThreadUtil.start.
        execute(() -> ThreadUtil.start(() -> {
            JSONObject consumeData = JsonUtil.buildJSONObject(param);
            final String productId = consumeData.optString("productId");
            // type is "consume" or "acknowledge" and only names the action in the message. On
            // failure the billing response code becomes the errorCode, and order_id is added
            // separately.
            final OnComplete<BillingResult> onComplete = (result, type) -> {
                JSONObject callbackData;
                final String orderId = consumeData.optString("order_id");
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callbackData = getSuccessJson("order_id", orderId, "GooglePlay: " + type + " purchase success");
                } else {
                    callbackData = getFailJson(result.getResponseCode(), "GooglePlay: " + type + " purchase not ok...");
                    JsonUtil.put(callbackData, "order_id", orderId);
                }
                // 回调中附带 productId、payload
                JsonUtil.put(callbackData, "productId", productId);
                JsonUtil.put(callbackData, "payload", consumeData.optString("payload"));
                mCallback.onConsumeResult(callbackData);
            };
            final String token = consumeData.optString("token");
            // Subscriptions are acknowledged and never consumed, and the return keeps them off the
            // consume path. An already acknowledged subscription is answered as acknowledged; an
            // exception while parsing the purchase produces no onConsumeResult.
            if (isSub(productId)) {
                // 对于订阅商品，只会确认，并不会真的消耗掉
                try {
                    // The Purchase is rebuilt from original_json and signature only to read its
                    // acknowledged flag. A missing original_json falls back to "{}".
                    final Purchase purchase = new Purchase(consumeData.optString("original_json", "{}"),
                            consumeData.optString("signature"));
                    // 仅在订单尚未确认时进行确认
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(token)
                                        .build();

                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
                                onComplete.onCallback(billingResult, "acknowledge"));
                    } else {
                        // A synthetic OK result lets an already acknowledged subscription report
                        // success without another billing call.
                        onComplete.onCallback(BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.OK).build(), "acknowledge");
                    }
                } catch (Exception e) {
                    KGLog.e(TAG, "Acknowledge fail", e);
                }
                return;
            }
            // One-time products are consumed with their purchase token, which lets the same
            // product be bought again.
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token)
                    .build();

            mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) ->
                    onComplete.onCallback(billingResult, "consume"));
        }));
    }

    /**
     * The runnable runs when setup finishes. On a code other than OK it runs too, against the
     * client that is not ready, whose calls then answer their own failure (pay, product list,
     * consume), so no caller is left without a result. In-app messages are shown only after OK.
     */
    private void connect(final Runnable runnable) {
        // 连接结束后执行传入的操作；连接失败时由各个调用自己回调失败
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBindSuccess = true;
                    if (null != runnable) {
                        runnable.run();
                    }

                    showInAppMessages(KGTools.getActivity());

                } else {
                    isBindSuccess = false;
                    KGLog.w_F(TAG, "[KGGooglePayment|connect|onBillingSetupFinished] code:{0}, msg:{1}",
                            billingResult.getResponseCode(),
                            billingResult.getDebugMessage());
                    if (null != runnable) {
                        runnable.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                KGLog.w(TAG, "[KGGooglePayment|connect|onBillingServiceDisconnected]==> billing service disconnected");
                isBindSuccess = false;
            }
        });
    }

    /**
     * While bound, func runs immediately on the calling thread. Otherwise it runs from the
     * connection listener once setup finishes, whatever the result.
     */
    private void execute(final Runnable func) {
        if (isBindSuccess) {
            func.run();
        } else {
            connect(func);
        }
    }

    /**
     * An empty or null list completes at once without binding. Otherwise all ids of the one type
     * go out in a single request.
     */
    private void querySkuDetails(final String type, final List<String> productList, final OnComplete<Boolean> onComplete) {
        KGLog.i(TAG, "[KGGooglePayment|querySkuDetails]==> type: ", type);
        if (productList == null || productList.isEmpty()) {
            onComplete.onCallback(true, "productList is empty");
            return;
        }
        execute(() -> ThreadUtil.start(() -> {
            List<QueryProductDetailsParams.Product> list = new ArrayList<>();
            for (String id : productList) {
                QueryProductDetailsParams.Product product =
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(id)
                                .setProductType(type)
                                .build();

                list.add(product);
            }
            QueryProductDetailsParams params =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(list)
                            .build();

            // Returned details are merged into mSkuDetailMap by product id. Ids the store does not
            // know are simply absent from the list.
            mBillingClient.queryProductDetailsAsync(params, (billingResult, skuDetailList) -> {
                KGLog.i(TAG, "[KGGooglePayment|querySkuDetails]==> skuDetailList: ", skuDetailList);
                // 处理查询到的商品信息
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && notEmpty(skuDetailList)) {
                    for (ProductDetails skuDetail : skuDetailList) {
                        mSkuDetailMap.put(skuDetail.getProductId(), skuDetail);
                    }
                }
                // Reports true whatever the response code, so the chain in initProductList always
                // reaches its final step.
                onComplete.onCallback(true, "");
            });
        }));
    }

    /**
     * An empty map, for example when both queries failed, becomes a 52001 error. Otherwise the
     * products go out under the "products" key, and only after that success is a check for owned
     * purchases started on the UI thread.
     */
    private void callbackSkuDetailData() {
        if (mSkuDetailMap == null || mSkuDetailMap.isEmpty()) {
            KGLog.i(TAG, "[KGGooglePayment|callbackSkuDetailData]==> sku is empty");
            mCallback.onGetProductList(getFailJson(52001, "[GooglePlay] IAP Connect Error!"));

        } else {
            Collection<ProductDetails> skuDetails = mSkuDetailMap.values();
            JSONArray productsArr = new JSONArray();
            for (ProductDetails skuDetail : skuDetails) {
                productsArr.put(toProductJson(skuDetail));
            }

            KGLog.i(TAG, "[KGGooglePayment|callbackSkuDetailData]==> find sku count: ", productsArr.length());
            mCallback.onGetProductList(getSuccessJson("products", productsArr, "GooglePlay: products init success"));

            ThreadUtil.runOnUI(this::checkOwnedPurchases);
        }
    }

    /**
     * Runs two independent asynchronous queries, one for one-time products and one for
     * subscriptions, with no fixed order between their results. Every owned one-time purchase is
     * passed on, since it stays owned until consumed. A subscription is passed on only while it is
     * unacknowledged.
     */
    private void checkOwnedPurchases() {
        execute(() -> ThreadUtil.start(() -> {
            QueryPurchasesParams queryInappParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            mBillingClient.queryPurchasesAsync(queryInappParams, (billingResult, purchaseList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && notEmpty(purchaseList)) {
                    for (Purchase purchase : purchaseList) {
                        KGLog.i(TAG, "[KGGooglePayment|checkOwnedPurchases]==> owned purchase: ", purchase.getProducts());
                        handlePurchase(purchase);
                    }
                }
            });

            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
            mBillingClient.queryPurchasesAsync(queryParams, (billingResult, purchaseList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && notEmpty(purchaseList)) {
                    for (Purchase purchase : purchaseList) {
                        KGLog.i(TAG, "[KGGooglePayment|checkOwnedPurchases]==> owned purchase: ", purchase.getProducts(), purchase.getOrderId());
                        if (!purchase.isAcknowledged()) {
                            handlePurchase(purchase);
                        }
                    }
                }
            });
        }));
    }

    private static boolean notEmpty(List<?> list) {
        return null != list && !list.isEmpty();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final String result = StrUtil.formatStr("code:[{0}], msg:[{1}]", billingResult.getResponseCode(), billingResult.getDebugMessage());
        KGLog.i_F(TAG, "[KGGooglePayment|onPurchasesUpdated]==> code:{0}, msg:{1}", billingResult.getResponseCode(), billingResult.getDebugMessage());
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // An OK code with a null list still counts as a failure and is reported as 52005.
                if (null == purchases) {
                    mCallback.onPayResult(getFailJson(52005, "GooglePlay: Purchase list is null || " + result));
                } else {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;
            // The cases fall through, so every code from BILLING_UNAVAILABLE down to
            // FEATURE_NOT_SUPPORTED maps to 52006.
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                // 网络错误
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // 与 google play 服务失去连接
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                // 网络超时
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                mCallback.onPayResult(getFailJson(52006, "GooglePlay: GOOGLE_SERVICE_ERROR ｜ " + result));
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                mCallback.onPayResult(getFailJson(52003, "GooglePlay: product unavailable ｜ " + result));
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                mCallback.onPayResult(getFailJson(52002, "GooglePlay: USER_CANCELED | " + result));
                break;
            // ITEM_NOT_OWNED falls through and shares code 52004 and the ITEM_ALREADY_OWNED
            // message.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                mCallback.onPayResult(getFailJson(52004, "GooglePlay: ITEM_ALREADY_OWNED | " + result));
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                mCallback.onPayResult(getFailJson(52007, "GooglePlay: DEVELOPER ERROR | " + result));
                break;
            // Any code not listed above, such as ERROR, is reported as 52005 with the text
            // UNKNOWN.
            default:
                mCallback.onPayResult(getFailJson(52005, "GooglePlay: UNKNOWN | " + result));
                break;
        }
    }

    /**
     * Without usable offer or pricing data, the early returns leave only productId, title and
     * description in the object.
     */
    private JSONObject toProductJson(ProductDetails skuDetail) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "productId", skuDetail.getProductId());
        JsonUtil.put(json, "title", skuDetail.getTitle());
        JsonUtil.put(json, "description", skuDetail.getDescription());
        String priceCurrencyCode;
        BigDecimal amount;
        String priceStr;
        if (BillingClient.ProductType.INAPP.equals(skuDetail.getProductType())) {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = skuDetail.getOneTimePurchaseOfferDetails();
            if (offerDetails == null) {
                return json;
            }
            priceCurrencyCode = offerDetails.getPriceCurrencyCode();
            amount = new BigDecimal(offerDetails.getPriceAmountMicros());
            priceStr = offerDetails.getFormattedPrice();

        } else {
            if (skuDetail.getSubscriptionOfferDetails() == null || skuDetail.getSubscriptionOfferDetails().isEmpty()) {
                return json;
            }
            // 使用第一个优惠的第一个价格阶段
            List<ProductDetails.PricingPhase> pricingPhaseArr = skuDetail.getSubscriptionOfferDetails()
                    .get(0)
                    .getPricingPhases()
                    .getPricingPhaseList();

            if (pricingPhaseArr.isEmpty()) {
                return json;
            }
            ProductDetails.PricingPhase basePhase = pricingPhaseArr.get(0);
            priceCurrencyCode = basePhase.getPriceCurrencyCode();
            amount = new BigDecimal(basePhase.getPriceAmountMicros());
            priceStr = basePhase.getFormattedPrice();
        }
        JsonUtil.put(json, "price_currency_code", priceCurrencyCode);
        // micros 需要除以 1 000 000。保留两位小数
        JsonUtil.put(json, "price_amount_micros", amount.divide(new BigDecimal("1000000"), 2, BigDecimal.ROUND_HALF_UP).toPlainString());
        JsonUtil.put(json, "price", priceStr);
        return json;
    }

    /**
     * Only the PURCHASED state yields the full purchase JSON. Pending and other states give 52008
     * without any purchase data.
     */
    private void handlePurchase(Purchase purchases) {
        if (purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            mCallback.onPayResult(toPurchaseJson(purchases));
        } else {
            mCallback.onPayResult(getFailJson(52008, "GooglePlay: Pending pay!"));
        }
    }

    private JSONObject toPurchaseJson(Purchase purchase) {
        JSONObject json = new JSONObject();
        try {
            // Only the first product id in the purchase is reported.
            final String productId = purchase.getProducts().get(0);

            json.put("order_id", purchase.getOrderId());
            json.put("package_name", purchase.getPackageName());
            json.put("productId", productId);
            json.put("purchase_time", purchase.getPurchaseTime());
            json.put("purchase_state", purchase.getPurchaseState());

            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();

            // The profile id that pay set from userData takes precedence. The "u."-prefixed
            // account id is used only when the profile id is empty, and when both are empty the
            // payload ends up as "null".
            String payload = null;
            if (accountIdentifiers != null) {
                payload = accountIdentifiers.getObfuscatedProfileId();
                if (TextUtils.isEmpty(payload)) {
                    payload = accountIdentifiers.getObfuscatedAccountId();
                    if (TextUtils.isEmpty(payload)) {
                        payload = null;
                    }
                }
            }

            // 客户端 google play 支付上报：sdk_pay_result_native
            try {
                JSONObject bi = new JSONObject();
                JsonUtil.put(bi, "event", "sdk_pay_result_native");
                JsonUtil.put(bi, "payload", fixNull(payload));
                JsonUtil.put(bi, "channel", "google");
                JsonUtil.put(bi, "productId", productId);
                JsonUtil.put(bi, "original_json", purchase.getOriginalJson());
                BiHelper.sendBi(bi);
            } catch (Throwable e) {
                Log.d(TAG, "KGGooglePayment.toPurchaseJson: report bi error", e);
            }

            json.put("payload", fixNull(payload));
            json.put("token", purchase.getPurchaseToken());
            json.put("signature", purchase.getSignature());
            json.put("original_json", purchase.getOriginalJson());

            // errorCode 0 marks success here, the same way getSuccessJson marks it.
            json.put("errorCode", 0);
            json.put("errorMessage", "[GooglePlay] Order state success!");
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned, so some keys may be
            // missing.
            KGLog.e(TAG, "[KGGooglePayment|toPurchaseJson]==> to purchase json failed", e);
        }
        return json;
    }

    /**
     * errorCode 0 signals success. The payload value is stored under the key the caller passes in.
     */
    private JSONObject getSuccessJson(String key, Object value, String msg) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "errorCode", 0);
        JsonUtil.put(json, "errorMessage", msg);
        JsonUtil.put(json, key, value);
        return json;
    }

    /**
     * Carries only errorCode and errorMessage. The codes used are in the 52001–52008 range or a
     * billing response code.
     */
    private JSONObject getFailJson(int errorCode, String msg) {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "errorCode", errorCode);
        JsonUtil.put(json, "errorMessage", msg);
        return json;
    }

    /**
     * Runs only after a successful setup and asks Play to show transactional in-app messages over
     * the given activity.
     */
    private void showInAppMessages(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The activity can finish between posting this runnable and running it, so the check
            // is repeated on the UI thread.
            if (activity.isFinishing()) {
                return;
            }

            if (mBillingClient != null && mBillingClient.isReady()) {
                // Build InAppMessageParams for showing transactional messages.
                final InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();

                mBillingClient.showInAppMessages(activity, inAppMessageParams, new InAppMessageResponseListener() {
                    @Override
                    public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                        if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED) {
                            Log.d(TAG, "KGGooglePayment.showInAppMessages: NO_ACTION_NEEDED");

                        } else if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                            // A subscription status change triggers a new query, so an updated
                            // unacknowledged subscription is reported again.
                            checkOwnedPurchases();
                        }
                    }
                });
            }
        });
    }

    /**
     * Classification relies on the id alone. For example, "vip.sub" and "monthly_subscription"
     * count as subscriptions, while "vip.subs" does not.
     */
    private boolean isSub(String id) {
        return id != null && (id.contains("subscription") || id.endsWith(".sub"));
    }


    /**
     * A callback that carries a result and a message. Here the message is only informational, and
     * the result decides the outcome.
     */
    private interface OnComplete<T> {
        void onCallback(T object, String message);
    }

}
