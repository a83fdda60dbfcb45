/*
 * Computes an HMAC over a message with a secret, both converted to UTF-8 bytes, and returns the
 * raw MAC as Base64 text. The only constructor fixes HmacSHA256, UTF-8 and the Base64 encoder.
 * generate creates a fresh Mac on every call, so one instance can be reused.
 */
package it.melravel.appdna.android.http;

import it.melravel.appdna.android.common.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates a Base64-encoded HMAC signature of a message.
 */
class SignatureGenerator {
	private static final String ENCODING_DEFAULT = "utf-8";
	
	protected final String encoding;
	protected final String signatureAlgorithm;
	protected final ResultEncoder resultEncoder;
	
	SignatureGenerator() {
		this.encoding = ENCODING_DEFAULT;
		this.signatureAlgorithm = SignatureAlgorithm.DEFAULT;
		this.resultEncoder = new ResultEncoder.MiGBase64();
	}
	
	String generate(String messageToSign, String signingSecret)
	throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(this.signatureAlgorithm);
		SecretKeySpec signingKey = new SecretKeySpec(signingSecret.getBytes(this.encoding), this.signatureAlgorithm);
		mac.init(signingKey);
		// A HmacSHA256 result is 32 bytes, which standard padded Base64 renders as 44 characters.
		byte[] bodySignature = mac.doFinal(messageToSign.getBytes(this.encoding));
		String bodySignatureBase64 = this.resultEncoder.encode(bodySignature);
		return bodySignatureBase64;
	}
	
	private static interface ResultEncoder { 
		String encode(byte[] signature);

		static class MiGBase64 implements ResultEncoder {
			public String encode(byte[] signature) {
				return Base64.encodeToString(signature, false);
			}
		}
	}

	static final class SignatureAlgorithm {
		/**
		 * DEFAULT refers to HMAC_SHA_256, which is declared below it; both are compile-time
		 * constants, so DEFAULT holds HmacSHA256 rather than null.
		 */
		public static final String DEFAULT = SignatureAlgorithm.HMAC_SHA_256;
		public static final String HMAC_SHA_256 = "HmacSHA256";
		public static final String HMAC_SHA_1 = "HmacSHA1";
	}
}
