package com.garsafen.mobile.api;

/** The result of a pricing query. */
public interface PricePoint {
    
    /** @return a status value for this price point. */ 
    String getStatus();
    
    /** @return an easy to understand message */
    String getComments();
    
    /** @return two character country code. (e.g. "GB") */
    String getCountry();

    /** @return the target currency. (e.g. "GBP", "EUR") */
    String getCurrency();

    /** @return the currency decimal places as a String, i.e. "2" */
    String getCurrencyDecimalPlaces();

    /** @return the currency symbol, "$", "£", ... */
    String getCurrencySymbol();

    /** @return the currency symbol orientation, "left" or "right" */
    String getCurrencySymbolOrientation();

    /** @return the display-able price inc sales tax, rendered for the target currency */
    String getDisplayablePriceIncSalesTax();
    
    /** Return Displayable Reference Price.
     * 
     * @return the display-able reference price inc sales tax, rendered for the reference currency
     */
    String getDisplayableReferencePriceIncSalesTax();
    
    /** Returns the exchange ratio between the reference currency and this price point's currency.
     * 
     * @return the exchange ratio.
     */
    String getExchangeRate();
    
    /** @return a user friendly description of the item being priced. */
    String getItemName();
    
    /** @return the number of billed messages needed to bill the 
     * target subscriber. */
    String getNumberBilledMessages();
    
    /** @return the price in decimal format, i.e. "0.25" exc sales tax */
    String getPriceExSalesTax();

    /** @return the price in decimal format, i.e. "0.25" inc sales tax */
    String getPriceIncSalesTax();
    
    /** @return the amount charged
     * 
     */
    String getAmount();

    /** @return the price in the reference currency, before Sales Tax, i.e. "0.25".*/
    String getReferencePriceExSalesTax();

    /** @return the price in the reference currency including Sales Tax, i.e. "0.25".*/
    String getReferencePriceIncSalesTax();

    /** @return the gross operator/carrier charge on the customers bill.
     * Includes sales tax.*/
    String getReceivableGross();

    /** @return the net operator/carrier charge allocated to the
     * merchant (once sales taxes have been accounted for).*/
    String getReceivableNet();
    
    /** @return the gross operator/carrier charge on the customers bill (Reference Currency)
     * Includes sales tax.*/
    String getReferenceReceivableGross();

    /** @return the net operator/carrier charge allocated to the
     * merchant (once sales taxes have been accounted for).
     */
    String getReferenceReceivableNet();
    
    /** @return the reference Amount
     */
	String getReferenceAmount();
	
	/**
	 * @return the show fees flag from pricing, as a String.
	 */
	String getShowFeesSupported();
	
	/**
	 * Set the static item message - not from pricing, but from the app itself
	 * @param itemMessage
	 */
	void setItemName(String itemMessage);
}
