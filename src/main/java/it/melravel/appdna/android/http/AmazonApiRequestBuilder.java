package it.melravel.appdna.android.http;

import it.melravel.appdna.android.common.DateFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Builds a POST with a form-encoded body, signed when both an access key id and a secret are
 * given.
 */
public class AmazonApiRequestBuilder extends UrlEncodedRequestBuilder {
	private static final RequestBuilder.HttpMethod HTTP_METHOD_DEFAULT = RequestBuilder.HttpMethod.POST;
	private static final AmazonApiDefinitions.SigningMode SIGNING_MODE_DEFAULT =
		AmazonApiDefinitions.SigningMode.V2_HMAC_SHA_256;


	public AmazonApiRequestBuilder(URI requestUri, Map<String, String> bodyParams, String awsAccessKey, String signingSecret) {
		super(requestUri, bodyParams);
		// Replaces the unsigned body builder set by the superclass with one that can sign.
		bodyBuilder = new BodyBuilder(HTTP_METHOD_DEFAULT, bodyParams, awsAccessKey, signingSecret, SIGNING_MODE_DEFAULT);
	}

	private class BodyBuilder extends UrlEncodedRequestBuilder.BodyBuilder {
		private final HttpMethod httpMethod;
		private final String awsAccessKeyId;
		private final String signingSecret;
		private final AmazonApiDefinitions.SigningMode signingMode;

		BodyBuilder(HttpMethod httpMethod, Map<String, String> bodyParams,
				String awsAccessKeyId, String signingSecret, AmazonApiDefinitions.SigningMode signingMode) {
			super(bodyParams);
			this.httpMethod = httpMethod;
			this.awsAccessKeyId = awsAccessKeyId;
			this.signingSecret = signingSecret;
			this.signingMode = signingMode;
		}

		/**
		 * With either credential null, the body is sent unsigned as a plain form body.
		 */
		public boolean configuredForSigning() {
			return this.awsAccessKeyId != null && this.signingSecret != null;
		}

		public HttpEntity build() throws BodyBuildException {
			HttpEntity entity;
			if (this.configuredForSigning()) {
				try {
					ParamUrlEncoder paramsForEntity =
						new AmazonSigningParamEncoder(
								this.bodyParams, this.awsAccessKeyId,
								this.signingSecret, this.signingMode);
					// The body keeps insertion order; only the string to sign is sorted, and the
					// signature does not depend on body order.
					entity = new StringEntity(paramsForEntity.generateQueryString(false));
				} catch (InvalidKeyException e) {
					throw new BodyBuildException(e);
				} catch (UnsupportedEncodingException e) {
					throw new BodyBuildException(e);
				} catch (NoSuchAlgorithmException e) {
					throw new BodyBuildException(e);
				}
			} else {
				entity = super.build();
			}
			return entity;
		}

		private class AmazonSigningParamEncoder extends ParamUrlEncoder
				implements AmazonApiDefinitions{
			/**
			 * Timestamps are formatted with the shared ISO 8601 formatter from DateFormatter.
			 */
			private DateFormat dateFormatter = DateFormatter.ISO8601;
			AmazonSigningParamEncoder(ParamUrlEncoder sourceParams,
					String awsAccessKeyId, String signingSecret,
					AmazonApiDefinitions.SigningMode signingMode)
					throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
				// Works on the copy made by ParamUrlEncoder, so the caller's map does not get the
				// signing params added.
				super(sourceParams.requestParams);
				this.signParams(awsAccessKeyId, signingSecret, signingMode);
			}

			AmazonSigningParamEncoder(Map<String, String> requestParams) {
				super(requestParams);
			}

			private void signParams(String awsAccessKeyId, String signingSecret,
					AmazonApiDefinitions.SigningMode signingMode)
			throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
				// Get the string data to sign from the requests (param canonicalisation)
				// add signature-related params to the request to generate the correct data

				// The signature itself must not take part in the string to sign,
				// so we remove this param if it was already defined in the request
				this.requestParams.remove(ParamName.SIGNATURE);
				// These params and the timestamp must all be in the map before the canonical
				// string is built, or the server computes a different signature.
				this.requestParams.put(ParamName.ACCESS_KEY_ID, awsAccessKeyId);
				signingMode.addToParams(this.requestParams);

				// Timestamp should be set as late as possible,
				// e.g. must be done before serializing request to calculate the signature
				this.requestParams.put(ParamName.TIMESTAMP, this.dateFormatter.format(new Date()));

				// Ready to generate the query string for calculating the signature
				final String signaturePlainText = this.generateCanonicalizedParamString();

				// Request has been set up, now generate signature
				SignatureGenerator signatureGenerator = new SignatureGenerator();
				// SignatureGenerator always uses HmacSHA256, whatever method the signing mode
				// declares, so a HmacSHA1 mode would advertise one algorithm and sign with
				// another.
				String signature = signatureGenerator.generate(signaturePlainText, signingSecret);
				this.requestParams.put(ParamName.SIGNATURE, signature);
			}

			/**
			 * Creates a string to digest for the request signature.
			 * @return the string to generate the AWS signature for the requests with
			 */
			private String generateCanonicalizedParamString() throws UnsupportedEncodingException {
				// Lines are the HTTP method, the lowercased host, the path and the sorted query,
				// joined by newlines, as in "POST\nhost\n/\nA=1&B=2".
				StringBuilder canonicalString = new StringBuilder();
				canonicalString.append(httpMethod.toString());
				canonicalString.append('\n');
				canonicalString.append(AmazonApiRequestBuilder.this.requestUri.getHost().toLowerCase(Locale.US));
				canonicalString.append('\n');

				String uriPath = AmazonApiRequestBuilder.this.requestUri.getPath();
				// An empty path is signed as "/".
				if ("".equals(uriPath)) {
					uriPath = "/";
				}
				canonicalString.append(uriPath);
				canonicalString.append('\n');

				// Parameters are sorted by name in the string to sign
				boolean sortParameters = true;
				canonicalString.append(this.generateQueryString(sortParameters));
				return canonicalString.toString();
			}
		}
	}
}
