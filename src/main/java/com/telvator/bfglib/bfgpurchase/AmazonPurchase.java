package com.telvator.bfglib.bfgpurchase;

/**
 * A completed Amazon Appstore purchase: its receipt, sku and price.
 */
public class AmazonPurchase extends Purchase
{
    private final String mReceiptId;
    private final Double mPrice;

    public AmazonPurchase(String receiptId, String sku, Double price)
    {
        super(receiptId, sku);
        mReceiptId = receiptId;
        mPrice = price;
    }

    public String getReceiptId()
    {
        return mReceiptId;
    }

    public String getSku()
    {
        return getProductId();
    }

    public Double getPriceDouble()
    {
        return mPrice;
    }
}
