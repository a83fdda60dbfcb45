package com.garsafen.mobile.api;

/**
 * A set of constants that can be used to configure the Purchase
 * intent to a retail price.
 */
public class Transaction {
	/**
	 * The key strings below repeat those in Common character for character, so extras written with
	 * either class are read by the other.
	 */
	private static final long serialVersionUID = 1L;

    public static final String MERCHANT_ID = "com.garsafen.mobile.android.merchant-id";

    public static final String API_KEY = "com.garsafen.mobile.android.api-key";

    public static final String TEST_COUNTRY = "com.garsafen.mobile.android.country";

    public static final String CURRENCY = "com.garsafen.mobile.android.currency";

    public static final String TEST_MSISDN = "com.garsafen.mobile.android.test-msisdn";

    public static final String TEST_NETWORK = "com.garsafen.mobile.android.test-network";

    public static final String DEBUG_LOGS = "com.garsafen.mobile.android.debug-logs";

    @Deprecated
    public static final String DEBUG_TOASTS = "com.garsafen.mobile.android.debug-toasts";

    public static final String OFFLINE_DEMO_MODE = "com.garsafen.mobile.android.offline-demo-mode";

    public static final String BOKU_TRANSACTION_ID = "com.garsafen.mobile.android.transaction-id";

    public static final String SERVICE_ID = "com.garsafen.mobile.android.service-id";

    /**
     * Unlike Common.MESSAGE, this copy carries no deprecation mark, so using it raises no warning.
     */
    public static final String MESSAGE = "com.garsafen.mobile.android.message";

    public static final String RESULT_CODE = "com.garsafen.mobile.android.result-code";

    public static final String RESULT_MESSAGE = "com.garsafen.mobile.android.result-message";

    /**
     * The constant used to set the decimal price ("0.50") including sales tax.
     */
    public static final String PRICE_INC_SALES_TAX = "com.garsafen.mobile.android.price-inc-salestax";

    /**
     * The constant used to identify product to sell.
     */
    public static final String PRODUCT_DESCRIPTION = "com.garsafen.mobile.android.product-description";
    
    /**
     * The constant used to identify an arbitrary parameter.
     */
    public static final String PARAM = "com.garsafen.mobile.android.param";
    
    /**
     * The constant used to identify an arbitrary target.
     */
    public static final String TARGET = "com.garsafen.mobile.android.target";
    
    /**
     * The constant used to set the name of the sub merchant this application is supporting.
     */
    public static final String SUB_MERCHANT_NAME = "com.garsafen.mobile.android.sub-merchant-name";
    /**
     * A flag to indicate the merchant application is accepting dynamically priced 
     * opt-in requests.
     */
    public static final String DYNAMIC_PRICE_MODE = "com.garsafen.mobile.android.dynamic-price-mode";
    
    /**
     * The amount of rounding to apply when attempting to find a match.
     */
    public static final String DYNAMIC_DEVIATION = "com.garsafen.mobile.android.dynamic-deviation";
    
    /**
     * Defines the deviation policy.
     */
    public static final String DYNAMIC_DEVIATION_POLICY = "com.garsafen.mobile.android.dynamic-deviation-policy";
    
    /**
     * Defines the charge amount value that the original amount may 
     * be rounded to if no exact price match can be found.
     */
    public static final String DYNAMIC_MATCH = "com.garsafen.mobile.android.dynamic-match";
}
