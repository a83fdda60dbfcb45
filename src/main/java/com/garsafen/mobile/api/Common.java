package com.garsafen.mobile.api;

/**
 * A set of constants that can be used to configure either a Pricing
 * client, a charging client or an in-app payments client.
 */
public class Common {
    /**
     * Unique Serial Version identifier.
     */
	private static final long serialVersionUID = 1L;
    /**
     * The constant used to set the Boku supplied merchant identifier needed for
     * charging.
     */
    public static final String MERCHANT_ID = "com.garsafen.mobile.android.merchant-id";
    
    /**
     * The constant used to set the Boku supplied key needed for charging.
     */
    public static final String API_KEY = "com.garsafen.mobile.android.api-key";
    
    /**
     * The constant used to set the two character country code for a charging
     * target.
     */
    public static final String TEST_COUNTRY = "com.garsafen.mobile.android.country";
    
    /**
     * The constant used to set the localized currency for a test charge.
     */
    public static final String CURRENCY = "com.garsafen.mobile.android.currency";
    
    /**
     * The constant used to set the test MSISDN.
     */
    public static final String TEST_MSISDN = "com.garsafen.mobile.android.test-msisdn";

    /**
     * The constant used to set the operator id to force a charge.
     */
    public static final String TEST_NETWORK = "com.garsafen.mobile.android.test-network";

    /**
     * The constant used to set the <literal>Activity</literal> flag for outputting debug logs.
     */
    public static final String DEBUG_LOGS = "com.garsafen.mobile.android.debug-logs";

    /**
     * The constant used to set the <literal>Activity</literal> flag for showing debug toasts.
     */
    @Deprecated
    public static final String DEBUG_TOASTS = "com.garsafen.mobile.android.debug-toasts";

    /**
     * The constant used to set the <literal>Activity</literal> flag if the system is running in demo mode.
     */
    public static final String OFFLINE_DEMO_MODE = "com.garsafen.mobile.android.offline-demo-mode";

    /**
     * The constant used to set the transaction id supplied by Boku when a charge is made.
     */
    public static final String BOKU_TRANSACTION_ID = "com.garsafen.mobile.android.transaction-id";
    
    /**
     * The constant used to indicate the Boku Service Id.
     */
    public static final String SERVICE_ID = "com.garsafen.mobile.android.service-id";
    
    /**
     * The constant used to set a temporary message.
     */
    @Deprecated
    public static final String MESSAGE = "com.garsafen.mobile.android.message";

    /**
     * The constant used to set the result code of an SDK Action.
     */
    public static final String RESULT_CODE = "com.garsafen.mobile.android.result-code";

    /** The constant used to set the result message of an SDK Action. */
    public static final String RESULT_MESSAGE = "com.garsafen.mobile.android.result-message";

}
