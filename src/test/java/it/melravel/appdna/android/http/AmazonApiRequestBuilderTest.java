package it.melravel.appdna.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmazonApiRequestBuilderTest {
	@Test
	public void buildsSignedFormPost() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("Action", "Select");
		params.put("SelectExpression", "select * from Scores where name='Ann Lee!' and (score > 1000)");
		AmazonApiRequestBuilder builder = new AmazonApiRequestBuilder(
				new URI("https://SDB.Example.com/path"), params, "AKID123", "s3cret/key");

		HttpUriRequest request = builder.buildWithBody();
		assertTrue(request instanceof HttpPost);
		assertEquals("application/x-www-form-urlencoded", request.getFirstHeader("content-type").getValue());
		assertEquals(2, params.size());

		TreeMap<String, String> sent = new TreeMap<String, String>();
		for (String pair : EntityUtils.toString(((HttpPost) request).getEntity()).split("&")) {
			String[] nameValue = pair.split("=", 2);
			sent.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		assertEquals("AKID123", sent.get("AWSAccessKeyId"));
		assertEquals("HmacSHA256", sent.get("SignatureMethod"));
		assertEquals("2", sent.get("SignatureVersion"));
		assertEquals("select * from Scores where name='Ann Lee!' and (score > 1000)", sent.get("SelectExpression"));
		assertTrue(sent.get("Timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));

		// AWS signature version 2, computed here on its own: HMAC-SHA256 of the sorted, RFC 3986-encoded query
		String signature = sent.remove("Signature");
		StringBuilder toSign = new StringBuilder("POST\nsdb.example.com\n/path\n");
		for (Map.Entry<String, String> e : sent.entrySet()) {
			if (toSign.charAt(toSign.length() - 1) != '\n') {
				toSign.append('&');
			}
			toSign.append(rfc3986(e.getKey())).append('=').append(rfc3986(e.getValue()));
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("s3cret/key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, signature);
	}

	private static String rfc3986(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
