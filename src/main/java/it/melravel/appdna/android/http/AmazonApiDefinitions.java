/*
 * Holds the parameter names and signing modes used when signing requests. ParamName lists the
 * fixed parameter names. SigningMode pairs a signature version number with an HMAC method so that
 * one call can add both to a parameter map. The interface is package-private, so only classes in
 * this package implement or read it.
 */
package it.melravel.appdna.android.http;

import java.util.Map;

interface AmazonApiDefinitions {
	public static class ParamName {
		public static final String SIGNATURE = "Signature";
		public static final String ACCESS_KEY_ID = "AWSAccessKeyId";
		public static final String SIGNATURE_METHOD = "SignatureMethod";
		public static final String SIGNATURE_VERSION = "SignatureVersion";
		public static final String TIMESTAMP = "Timestamp";
	}
	
	public static class SigningMode {
		public static final SigningMode V2_HMAC_SHA_256 = new SigningMode(2, Method.HMAC_SHA_256);
		public static final SigningMode V2_HMAC_SHA_1 = new SigningMode(2, Method.HMAC_SHA_1);
		
		final int signingVersionParam;
		final Method method;
		
		SigningMode(int signingVersionParam, Method method) {
			this.signingVersionParam = signingVersionParam;
			this.method = method;
		}
		
		/**
		 * Overwrites any existing entries; V2_HMAC_SHA_256, for example, writes
		 * SignatureMethod=HmacSHA256 and SignatureVersion=2.
		 */
		void addToParams(Map<String, String> params) {
			params.put("SignatureMethod", this.method.signingMethodParam);
			params.put("SignatureVersion", String.valueOf(this.signingVersionParam));
		}
		
		static enum Method {
			HMAC_SHA_256("HmacSHA256", "HmacSHA256"),
			HMAC_SHA_1("HmacSHA1", "HmacSHA1")
			;
			public final String signingMethodParam;
			public final String signatureAlgorithm;
			
			private Method(String signingMethodParam, String signatureAlgorithm) {
				this.signingMethodParam = signingMethodParam;
				this.signatureAlgorithm = signatureAlgorithm;
			}
		}
	}
}
