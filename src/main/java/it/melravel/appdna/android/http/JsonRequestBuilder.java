/*
 * Builds a POST request whose body is a JSON object serialized as UTF-8 text and labelled
 * application/json. The public build method passes the stored URI to
 * RequestBuilder.buildPostWithBody, which calls back into getBodyBuilder to attach the entity and
 * content-type header.
 */
package it.melravel.appdna.android.http;

import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class JsonRequestBuilder extends RequestBuilder {
	private final URI requestUri;
	private final BodyBuilder bodyBuilder;
	
	public JsonRequestBuilder(URI requestUri, JSONObject jsonBody) {
		this.requestUri = requestUri;
		this.bodyBuilder = new BodyBuilder(jsonBody);
	}
	
	public HttpUriRequest build() throws RequestBuilder.BodyBuilder.BodyBuildException {
		return super.buildPostWithBody(this.requestUri);
	}
	
	@Override
	protected RequestBuilder.BodyBuilder getBodyBuilder() {
		return this.bodyBuilder;
	}
	
	private class BodyBuilder implements RequestBuilder.BodyBuilder {
		JSONObject jsonBody;
		
		BodyBuilder(JSONObject jsonBody) {
			this.jsonBody = jsonBody;
		}
		
		public HttpEntity build() throws BodyBuildException {
			StringEntity se;
			try {
				// The JSON is serialized only when build runs, so changes made to the object after
				// construction still appear in the body.
				se = new StringEntity(this.jsonBody.toString(), "UTF-8");
			} catch (UnsupportedCharsetException e) {
				throw new BodyBuildException(e);
			}
			return se;
		}

		public String getContentType() {
			return "application/json";
		}
	}
}
