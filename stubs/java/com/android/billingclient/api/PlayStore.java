// Not a library class: the Play Store's side of the billing stand-in (com.android.billingclient.api),
// because the Play Store's billing service is not on this host. It answers product details from its
// own catalog file (the file the system property "stubs.billing.catalog" names, else
// "stubs/billing-catalog.json" under the working directory; read again on every query), keeps the
// purchases the user owns, and answers each purchase through its Checkout: as shipped, UNPAID, the
// user cancels. Only code among the tests may set a Checkout that pays.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class PlayStore {

    public static final String CATALOG_PROPERTY = "stubs.billing.catalog";
    public static final String DEFAULT_CATALOG = "stubs/billing-catalog.json";

    /** The Play Store's answer to a purchase. */
    public interface Checkout {
        /** A BillingClient.BillingResponseCode; OK means the user paid. */
        int answer(ProductDetails product);

        /** The Purchase.PurchaseState of a paid purchase. */
        default int purchaseState(ProductDetails product) {
            return Purchase.PurchaseState.PURCHASED;
        }
    }

    /** As shipped: the user cancels every purchase, so nothing is ever paid. */
    public static final Checkout UNPAID = product -> BillingClient.BillingResponseCode.USER_CANCELED;

    private static volatile Checkout checkout = UNPAID;

    // the purchases the user owns: {product type, purchase JSON}
    private static final List<Object[]> OWNED = new ArrayList<>();

    private PlayStore() {
    }

    public static void setCheckout(Checkout answer) {
        checkout = answer == null ? UNPAID : answer;
    }

    /** Back to as shipped: unpaid, and the user owns nothing. */
    public static void reset() {
        checkout = UNPAID;
        synchronized (OWNED) {
            OWNED.clear();
        }
    }

    /** The catalog's products that are asked for with their own type; unknown ones are left out. */
    static List<ProductDetails> details(List<QueryProductDetailsParams.Product> asked) {
        JSONArray catalog = readCatalog();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : asked) {
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.optJSONObject(i);
                if (entry != null && entry.optString("productId").equals(product.productId)
                        && entry.optString("type").equals(product.productType)) {
                    found.add(new ProductDetails(entry));
                }
            }
        }
        return found;
    }

    private static JSONArray readCatalog() {
        String path = System.getProperty(CATALOG_PROPERTY);
        if (path == null || path.trim().isEmpty()) {
            path = DEFAULT_CATALOG;
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            JSONArray products = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).optJSONArray("products");
            return products == null ? new JSONArray() : products;
        } catch (Exception e) {
            // a missing or broken catalog has no products
            return new JSONArray();
        }
    }

    /** A purchase flow: the first product of params is bought, unless the user owns it already. */
    static void purchase(String packageName, BillingFlowParams params, PurchasesUpdatedListener listener) {
        ProductDetails product = params.products.get(0).productDetails;
        Checkout answer = checkout;
        int code = owns(product.getProductId())
                ? BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                : answer.answer(product);
        if (code != BillingClient.BillingResponseCode.OK) {
            listener.onPurchasesUpdated(BillingClient.result(code, "purchase not made"), null);
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "order." + UUID.randomUUID());
            json.put("packageName", packageName);
            json.put("productIds", new JSONArray().put(product.getProductId()));
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", answer.purchaseState(product));
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            json.put("acknowledged", false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        synchronized (OWNED) {
            OWNED.add(new Object[]{product.getProductType(), json});
        }
        listener.onPurchasesUpdated(BillingClient.result(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(toPurchase(json)));
    }

    private static boolean owns(String productId) {
        synchronized (OWNED) {
            for (Object[] owned : OWNED) {
                if (((JSONObject) owned[1]).optJSONArray("productIds").optString(0).equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    static List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (OWNED) {
            for (Object[] owned : OWNED) {
                if (owned[0].equals(productType)) {
                    list.add(toPurchase((JSONObject) owned[1]));
                }
            }
        }
        return list;
    }

    /** Uses up an owned one-time purchase; false when no such purchase is owned. */
    static boolean consume(String token) {
        synchronized (OWNED) {
            for (Iterator<Object[]> it = OWNED.iterator(); it.hasNext(); ) {
                Object[] owned = it.next();
                if (BillingClient.ProductType.INAPP.equals(owned[0])
                        && ((JSONObject) owned[1]).optString("purchaseToken").equals(token)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /** Marks an owned purchase acknowledged; false when no such purchase is owned. */
    static boolean acknowledge(String token) {
        synchronized (OWNED) {
            for (Object[] owned : OWNED) {
                JSONObject json = (JSONObject) owned[1];
                if (json.optString("purchaseToken").equals(token)) {
                    try {
                        json.put("acknowledged", true);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // the signature is the Base64 SHA-256 digest of the purchase JSON (no store key is here)
    private static Purchase toPurchase(JSONObject json) {
        try {
            String text = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
