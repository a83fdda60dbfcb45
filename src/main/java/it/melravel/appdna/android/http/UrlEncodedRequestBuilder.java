/*
 * Builds POST requests whose body is the parameter map sent as an
 * application/x-www-form-urlencoded string. The request URI and body builder are held here and
 * reach RequestBuilder.buildPostWithBody through the getBodyBuilder override.
 */
package it.melravel.appdna.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * A request builder for configurable simple (urlencoded parameter) HTTP form web service calls.
 */
public class UrlEncodedRequestBuilder extends RequestBuilder {
	protected final URI requestUri;
	/**
	 * Not final, so a subclass constructor can swap in its own builder after calling super, as the
	 * signing builder does.
	 */
	protected BodyBuilder bodyBuilder;
	
	UrlEncodedRequestBuilder(URI requestUri, Map<String, String> bodyParams) {
		this.requestUri = requestUri;
		this.bodyBuilder = new BodyBuilder(bodyParams);
	}

	/**
	 * Leaves bodyBuilder null, so unless a subclass sets it, the request goes out with no body or
	 * content-type header.
	 */
	protected UrlEncodedRequestBuilder(URI requestUri) {
		this.requestUri = requestUri;
	}

	public HttpUriRequest buildWithBody() throws RequestBuilder.BodyBuilder.BodyBuildException {
		return super.buildPostWithBody(this.requestUri);
	}
	
	@Override
	protected RequestBuilder.BodyBuilder getBodyBuilder() {
		return this.bodyBuilder;
	}
	
	protected static class BodyBuilder implements RequestBuilder.BodyBuilder {
		// Body parameters, URL-encoded when the body is built
		protected ParamUrlEncoder bodyParams;
		
		public BodyBuilder(Map<String, String> bodyParams) {
			this.bodyParams = new ParamUrlEncoder(bodyParams);
		}
		
		public HttpEntity build() throws BodyBuildException {
			StringEntity se;
			try {
				se = new StringEntity(this.bodyParams.generateQueryString(false));
			} catch (UnsupportedEncodingException e) {
				throw new BodyBuildException(e);
			}
			return se;
		}
		
		public String getContentType() {
			return "application/x-www-form-urlencoded";
		}
	}
}
