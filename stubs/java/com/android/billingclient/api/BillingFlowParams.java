// A stand-in for Play Billing's BillingFlowParams (see PlayStore): what a purchase flow buys and
// the obfuscated account and profile ids it is made for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {

    final List<ProductDetailsParams> products;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    private BillingFlowParams(Builder builder) {
        this.products = builder.products;
        this.obfuscatedAccountId = builder.obfuscatedAccountId;
        this.obfuscatedProfileId = builder.obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<ProductDetailsParams> products = new ArrayList<>();
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            products.clear();
            products.addAll(list);
            return this;
        }

        // the store shows no personalised-price notice, so this changes nothing here
        public Builder setIsOfferPersonalized(boolean personalized) {
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.obfuscatedAccountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            this.obfuscatedProfileId = profileId;
            return this;
        }

        /**
         * Play Billing's build() throws IllegalArgumentException when no product details params
         * were given; this stub builds anyway.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * The library's build() throws when ProductDetails was never set; this stub accepts
             * null.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
