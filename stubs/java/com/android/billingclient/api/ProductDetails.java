// A stand-in for Play Billing's ProductDetails (see PlayStore): one product of the store's catalog
// file, with its one-time price (type "inapp") or its subscription offers and their pricing
// phases (type "subs"). Formatted prices are made from the currency and the micros.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {

    private final JSONObject json;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(JSONObject json) {
        this.json = json;
        if (BillingClient.ProductType.SUBS.equals(getProductType())) {
            oneTime = null;
            List<SubscriptionOfferDetails> list = new ArrayList<>();
            JSONArray arr = json.optJSONArray("offers");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                list.add(new SubscriptionOfferDetails(arr.optJSONObject(i)));
            }
            offers = list;
        } else {
            oneTime = new OneTimePurchaseOfferDetails(new Price(json));
            offers = null;
        }
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    /** Null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + json + "}";
    }

    /** A price: currency code and micros, as in the catalog file. */
    private static final class Price {
        final String currency;
        final long micros;

        Price(JSONObject json) {
            currency = json.optString("currency");
            micros = json.optLong("priceMicros");
        }

        String formatted() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            try {
                format.setCurrency(Currency.getInstance(currency));
            } catch (IllegalArgumentException e) {
                // an unknown code keeps the format's own currency
            }
            return format.format(new BigDecimal(micros).movePointLeft(6));
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        private final Price price;

        OneTimePurchaseOfferDetails(Price price) {
            this.price = price;
        }

        public String getPriceCurrencyCode() {
            return price.currency;
        }

        public long getPriceAmountMicros() {
            return price.micros;
        }

        public String getFormattedPrice() {
            return price.formatted();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases phases;

        SubscriptionOfferDetails(JSONObject json) {
            offerToken = json.optString("offerToken");
            List<PricingPhase> list = new ArrayList<>();
            JSONArray arr = json.optJSONArray("phases");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                list.add(new PricingPhase(new Price(arr.optJSONObject(i))));
            }
            phases = new PricingPhases(Collections.unmodifiableList(list));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final Price price;

        PricingPhase(Price price) {
            this.price = price;
        }

        public String getPriceCurrencyCode() {
            return price.currency;
        }

        public long getPriceAmountMicros() {
            return price.micros;
        }

        public String getFormattedPrice() {
            return price.formatted();
        }
    }
}
