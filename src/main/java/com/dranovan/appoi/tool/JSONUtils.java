package com.dranovan.appoi.tool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the app's requests and returns the response body as text.
 */
public class JSONUtils {

	public static final String ENCODING = "UTF-8";

	/**
	 * Plain HTTP only: the platform's own older org.apache.http.conn.ssl classes clash with the
	 * TLS set-up of HttpClient's default connection manager.
	 */
	private static CloseableHttpClient httpClient = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();

	/**
	 * GET with the parameters in the query string.
	 */
	public static String readGetData(String url, HashMap<String, String> params)
			throws ClientProtocolException, IOException, JSONRequestException {
		List<NameValuePair> pairs = toNameValuePairs(params);
		if (!pairs.isEmpty()) {
			url = url + "?" + URLEncodedUtils.format(pairs, ENCODING);
		}
		return execute(new HttpGet(url));
	}

	/**
	 * POST with the parameters as a form body.
	 */
	public static String readPostData(String url, HashMap<String, String> params)
			throws ClientProtocolException, IOException, JSONRequestException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(toNameValuePairs(params), ENCODING));
		return execute(post);
	}

	private static List<NameValuePair> toNameValuePairs(HashMap<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// a null value is sent as an empty value
				String value = entry.getValue() == null ? "" : entry.getValue();
				pairs.add(new BasicNameValuePair(entry.getKey(), value));
			}
		}
		return pairs;
	}

	/**
	 * Returns the body (null when there is none). A status outside 2xx throws
	 * JSONRequestException.
	 */
	private static String execute(HttpUriRequest request)
			throws ClientProtocolException, IOException, JSONRequestException {
		CloseableHttpResponse response = httpClient.execute(request);
		try {
			HttpEntity entity = response.getEntity();
			// read the body in every case, so the connection goes back to the pool
			String body = entity == null ? null : EntityUtils.toString(entity, ENCODING);
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			if (code < 200 || code >= 300) {
				throw new JSONRequestException(code, status.getReasonPhrase());
			}
			return body;
		} finally {
			response.close();
		}
	}

	/**
	 * The server answered with a status outside 2xx.
	 */
	public static class JSONRequestException extends Exception {
		private static final long serialVersionUID = 1L;

		private int statusCode;

		public JSONRequestException(int statusCode, String message) {
			super(statusCode + " " + message);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
