package com.telvator.bfglib.bfgpurchase;

/**
 * A completed store purchase.
 */
public class Purchase
{
    private final String mOrderId;
    private final String mProductId;

    public Purchase(String orderId, String productId)
    {
        mOrderId = orderId;
        mProductId = productId;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getProductId()
    {
        return mProductId;
    }
}
