/*
 * Stand-in for Play Billing's purchase flow parameters, not project code.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    private final List<ProductDetailsParams> params;

    private BillingFlowParams(List<ProductDetailsParams> params) {
        this.params = params;
    }

    List<ProductDetailsParams> getProductDetailsParamsList() {
        return params;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> params = new ArrayList<>();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> params) {
            this.params = new ArrayList<>(params);
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(params);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails details;

        private ProductDetailsParams(ProductDetails details) {
            this.details = details;
        }

        ProductDetails getProductDetails() {
            return details;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails details;

            public Builder setProductDetails(ProductDetails details) {
                this.details = details;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(details);
            }
        }
    }
}
