/*
 * postForm sends the pairs as a UTF-8 URL-encoded request body, and getForm appends the same
 * encoding to the URL as a query string. Both hand their request to execute, which creates a new
 * default client for each call and reads the whole answer before checking its status.
 */
package org.obdeno.weservice.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.obdeno.weservice.exception.ServerException;

/**
 * Sends form pairs over Apache HttpClient and returns the answer's body; a status outside 2xx
 * becomes a ServerException carrying the body the service sent.
 */
public class HttpUtil {

	public static String postForm(String url, List<BasicNameValuePair> pairs) throws IOException, ServerException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		return execute(post);
	}

	public static String getForm(String url, List<BasicNameValuePair> pairs) throws IOException, ServerException {
		// A "?" is always added, so url must not already hold a query; pairs a=2, b=3 give
		// url?a=2&b=3, and an empty list leaves a bare trailing "?".
		return execute(new HttpGet(url + "?" + URLEncodedUtils.format(pairs, StandardCharsets.UTF_8)));
	}

	private static String execute(HttpUriRequest request) throws IOException, ServerException {
		// Try-with-resources closes the response and then the client, so no connection is reused
		// between calls.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			HttpEntity entity = response.getEntity();
			// The body is read before the status is checked so that a failure can carry it, and it
			// is null when the answer has no entity.
			String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			// A 204 returns its body unchanged, while a 404 or a 500 throws.
			if (status < 200 || status >= 300) {
				throw new ServerException(body);
			}
			return body;
		}
	}
}
