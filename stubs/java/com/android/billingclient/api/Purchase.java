// A stand-in for Play Billing's Purchase (see PlayStore): a purchase read from the JSON the store
// wrote for it (keys orderId, packageName, productIds, purchaseTime, purchaseState (a PurchaseState
// value), purchaseToken, obfuscatedAccountId, obfuscatedProfileId, acknowledged) and its signature.
package com.android.billingclient.api;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray arr = json.optJSONArray("productIds");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            products.add(arr.optString(i));
        }
        return products;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    /** Null when the purchase was made for neither an account id nor a profile id. */
    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.optString("obfuscatedAccountId");
        String profile = json.optString("obfuscatedProfileId");
        if (TextUtils.isEmpty(account) && TextUtils.isEmpty(profile)) {
            return null;
        }
        return new AccountIdentifiers(account, profile);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
