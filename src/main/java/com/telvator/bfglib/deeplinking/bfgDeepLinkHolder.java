/*
 * Holds the result of resolving a deep link: the link, an error message, a provider id and
 * conversion data. It round-trips through JSON with Gson, which is called through the
 * GsonInstrumentation wrapper. Equality and hashing ignore the conversion data.
 */
package com.telvator.bfglib.deeplinking;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.util.Hashtable;
import java.util.Map;

public class bfgDeepLinkHolder {
  private static final String TAG = bfgDeepLinkHolder.class.getSimpleName();
  private String mDeepLink;
  private String mErrorMessage;
  private int mProviderId;
  private Map<String, String> mConversionData;

  public bfgDeepLinkHolder(String deepLink, Map<String, String> conversionData, String errorMessage, int providerID) {
    setDeepLink(deepLink);
    setErrorMessage(errorMessage);
    setProviderId(providerID);
    setConversionData(conversionData);
  }

  /**
   * Gson writes the instance fields, including the conversion map. The static TAG is left out.
   */
  public String serialize() {
    return GsonInstrumentation.toJson(new Gson(), this);
  }

  /**
   * Returns null when data is null, or when Gson throws on malformed or mismatched JSON. The
   * exception is logged, not rethrown.
   */
  public static bfgDeepLinkHolder deserialize(String data) {
    bfgDeepLinkHolder deepLinkHolder = null;
    try {
      if (data != null) {
        deepLinkHolder = GsonInstrumentation.fromJson(new Gson(), data, bfgDeepLinkHolder.class);
      }
    } catch (Exception e) {
      bfgLog.e(TAG, "Exception while deserializing object", e);
    }

    return deepLinkHolder;
  }

  public String getDeepLink() {
    return mDeepLink;
  }

  public void setDeepLink(String deepLink) {
    mDeepLink = deepLink;
  }

  public Map<String, String> getConversionData() {
    return mConversionData;
  }

  /**
   * Copies the map into a Hashtable, so later changes to the caller's map don't reach this holder.
   * Hashtable throws NullPointerException on any null key or value.
   */
  public void setConversionData(Map<String, String> conversionData) {
    if (conversionData != null) {
      mConversionData = new Hashtable<>(conversionData);
    } else {
      mConversionData = null;
    }
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    mErrorMessage = errorMessage;
  }

  public int getProviderId() {
    return mProviderId;
  }

  public void setProviderId(int providerId) {
    mProviderId = providerId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    bfgDeepLinkHolder that = (bfgDeepLinkHolder) o;

    // Only provider id, deep link and error message are compared. Two holders that differ only in
    // conversion data are equal, which keeps this in line with hashCode.
    if (mProviderId != that.mProviderId) return false;
    if (mDeepLink != null ? !mDeepLink.equals(that.mDeepLink) : that.mDeepLink != null)
      return false;
    return mErrorMessage != null ? mErrorMessage.equals(that.mErrorMessage) : that.mErrorMessage == null;

  }

  @Override
  public int hashCode() {
    int result = mDeepLink != null ? mDeepLink.hashCode() : 0;
    result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
    result = 31 * result + mProviderId;
    return result;
  }
}
