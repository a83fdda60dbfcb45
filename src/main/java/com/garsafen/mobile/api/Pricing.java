package com.garsafen.mobile.api;

import java.util.List;

/**
 * The public API to the pricing service of the Boku SDK. 
 *  Used to retrieve prices for subscribers given their target country localization.
 *  
 */
public interface Pricing {
    
    /** Set the service id to price for. 
     * @param serviceId - Boku supplied service identifier.
     */
	void setServiceId(final String serviceId);
    
    /** Set the merchant to price for. 
     * @param merchantId - Boku supplied merchant identifier.
     */
	void setMerchantId(final String merchantId);
    
    /** Set the API Key to authenticate this request. 
     * @param apiKey - Boku supplied API key for the merchant.
     */
	void setApiKey(final String apiKey);
    
    /** Set the country to price for. 
     * @param country - two character country code. (e.g. "GB") 
     */
	void setCountry(final String country);
	
    /** Execute a price lookup on Boku servers.
     * Use the returned price point(s) to populate your transactions using the service.
     */
	void doPricingCall();

    /** @return the result code for this API request.
     */
	int getResultCode();
	
    /** @return a message giving a result of the price request attempt. */
	String getResultMessage();
	
    /** @return the service id passed in to {@link #setServiceId(String)} */
	String getServiceId();

    /** @return the service name returned by the pricing servers for the service. */
	String getServiceName();

    /** @return the currency code for the reference currency used by this merchant. */
    String getReferenceCurrency();

    /** @return the list of price points given the passed in service and country.    */
    List<PricePoint> getPricePointList();
}
