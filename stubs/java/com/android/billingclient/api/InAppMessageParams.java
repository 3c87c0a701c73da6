// A stand-in for Play Billing's InAppMessageParams (see PlayStore): the message categories to show
// (the store has none to show).
package com.android.billingclient.api;

public final class InAppMessageParams {

    public static final class InAppMessageCategoryId {
        public static final int TRANSACTIONAL = 2;
    }

    private InAppMessageParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder addInAppMessageCategoryToShow(int category) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }
}
