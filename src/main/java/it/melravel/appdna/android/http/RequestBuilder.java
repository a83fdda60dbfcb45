/*
 * Creates Apache HttpClient request objects for a chosen HTTP method and URI, optionally with a
 * body. Subclasses override getBodyBuilder to supply the body. buildWithBody creates a PUT or POST
 * request and, when a body builder exists, sets the entity and a content-type header from it. GET,
 * HEAD and DELETE requests come only from createRequest and never carry a body.
 */
package it.melravel.appdna.android.http;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A request builder for configurable HTTP web service calls.
 */
public class RequestBuilder {
	/**
	 * Returning null here means buildWithBody sends the request with no entity and no content-type
	 * header.
	 */
	protected BodyBuilder getBodyBuilder() {
		return null;
	}

	protected HttpUriRequest build(HttpMethod httpMethod, URI requestUri) {
		return createRequest(httpMethod, requestUri);
	}

	protected HttpUriRequest buildPostWithBody(URI requestUri) throws BodyBuilder.BodyBuildException {
		return this.buildWithBody(HttpMethod.POST, requestUri);
	}

	/**
	 * Only PUT and POST are accepted; any other method throws UnsupportedOperationException before
	 * the body builder is consulted.
	 */
	protected HttpUriRequest buildWithBody(HttpMethod httpMethod, URI requestUri) throws BodyBuilder.BodyBuildException {
		HttpEntityEnclosingRequestBase httpRequest = createEntityEnclosingRequest(httpMethod, requestUri);
		BodyBuilder bodyBuilder = this.getBodyBuilder();
		if (bodyBuilder != null) {
			httpRequest.setEntity(bodyBuilder.build());
			httpRequest.setHeader("content-type", bodyBuilder.getContentType());
		}
		return httpRequest;
	}

	protected static HttpUriRequest createRequest(HttpMethod httpMethod, URI requestUri) {
		HttpUriRequest request = null;
		switch (httpMethod) {
		case GET:
			request = new HttpGet(requestUri);
			break;
		case HEAD:
			request = new HttpHead(requestUri);
			break;
		case DELETE:
			request = new HttpDelete(requestUri);
			break;
		// Only PUT and POST reach here, so this fallback never throws.
		default:
			request = createEntityEnclosingRequest(httpMethod, requestUri);
			break;					
		}
		return request;
	}

	protected static HttpEntityEnclosingRequestBase createEntityEnclosingRequest(HttpMethod httpMethod, URI requestUri) {
		HttpEntityEnclosingRequestBase request = null;
		switch (httpMethod) {
		case PUT:
			request = new HttpPut(requestUri);
			break;
		case POST:
			request = new HttpPost(requestUri);
			break;
		default:
			throw new UnsupportedOperationException();				
		}
		return request;
	}

	public enum HttpMethod {
		GET, HEAD, PUT, POST, DELETE,
	}

	public interface BodyBuilder {
		public String getContentType();
		public HttpEntity build() throws BodyBuildException;

		/**
		 * Wraps failures from body creation, such as encoding or signing errors, so callers handle
		 * a single checked type.
		 */
		static class BodyBuildException extends Exception {
			private static final long serialVersionUID = 1L;

			BodyBuildException(Throwable throwable) {
				super(throwable);
			}

			BodyBuildException(String detailMessage, Throwable throwable) {
				super(detailMessage, throwable);
			}
		}
	}
}
