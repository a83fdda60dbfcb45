/*
 * Keeps its own copy of request parameters and joins them as name=value pairs separated by &, with
 * every name and value percent-encoded.
 */
package it.melravel.appdna.android.http;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds request parameters and serializes them into a URL-encoded query string.
 */
class ParamUrlEncoder {
	protected Map<String, String> requestParams;
	
	ParamUrlEncoder(Map<String, String> requestParams) {
		// Copying keeps later puts, removes and re-sorting away from the caller's map.
		this.requestParams = new HashMap<String, String>(requestParams);
	}
	
	protected String generateQueryString(boolean sorted)
	throws UnsupportedEncodingException {
		StringBuilder queryString = new StringBuilder();
		if (sorted) {
			// Swaps in a sorted copy, so name order also holds for later calls; unsorted output
			// follows the unspecified HashMap order.
			this.requestParams = new TreeMap<String, String>(this.requestParams);
		}
		
		boolean firstEntry = true;
		String encodedName;
		String encodedValue;
		
		for (Map.Entry<String, String> paramEntry : this.requestParams.entrySet()) {
			if (!firstEntry) {
				queryString.append("&");
			}
			
			encodedName = urlEncode(paramEntry.getKey());
			queryString.append(encodedName);
			queryString.append("=");
			encodedValue = urlEncode(paramEntry.getValue());
			queryString.append(encodedValue);
			
			firstEntry = false;
		}
		
		return queryString.toString();
	}
	
	/**
	 * For example, a b(c) encodes to a%20b%28c%29.
	 */
	protected static String urlEncode(String string) {
		// Android's Uri.encode leaves ! * ' ( ) unescaped, so escape them as well
		return Uri.encode(string)
		.replace("!", "%21")
		.replace("*", "%2A")
		.replace("'", "%27")
		.replace("(", "%28")
		.replace(")", "%29");
	}
}
