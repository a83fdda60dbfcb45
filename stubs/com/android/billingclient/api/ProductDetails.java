/*
 * Stand-in for Play Billing's product details (com.android.billingclient.api.ProductDetails), not
 * project code: an in-app product of the stand-in store's catalogue.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offer;

    public ProductDetails(String productId, String title, String description, String currencyCode, long priceMicros, String formattedPrice) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offer = new OneTimePurchaseOfferDetails(currencyCode, priceMicros, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String currencyCode;
        private final long priceMicros;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String currencyCode, long priceMicros, String formattedPrice) {
            this.currencyCode = currencyCode;
            this.priceMicros = priceMicros;
            this.formattedPrice = formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
