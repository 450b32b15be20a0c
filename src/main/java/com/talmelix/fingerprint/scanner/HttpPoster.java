/*
 * Sends one fixed form-encoded POST to the URL given at construction and returns the response body
 * as a string. Every call builds a new HTTP client and shuts down its connection manager when the
 * call ends.
 */
package com.talmelix.fingerprint.scanner;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpPoster {
	private String url;

	public HttpPoster(String url) {
		this.url = url;
	}

	/**
	 * 发送请求
	 */
	public String postRequest() {
		// The empty string stays the result when the server answers with any status other than
		// 200.
		String result = new String();
		HttpParams httpParams = new BasicHttpParams();
		// Read and connect timeouts are both 50000 ms, and stale connections are checked before
		// they are reused.
		httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 50000)
				.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
						50000)
				.setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK,
						true);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		httpClient.setParams(httpParams);
		HttpResponse response;
		try {
			// The body is always the single form field "a=a", sent with the urlencoded content
			// type set below.
			byte[] bytes = "a=a".getBytes();
			ByteArrayEntity buffer = new ByteArrayEntity(bytes);
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			httpPost.setEntity(buffer);
			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());
			}

		} catch (ClientProtocolException e) {
			// Any failure, whether protocol, I/O or otherwise, yields null, so callers must tell
			// null (error) apart from "" (non-200 answer).
			result = null;
		} catch (IOException e) {
			result = null;
		} catch (Exception e) {
			result = null;
		} finally {
			// Shutting down in finally closes the connection on every path, including after an
			// exception.
			httpClient.getConnectionManager().shutdown();
		}
		return result;

	}
}
