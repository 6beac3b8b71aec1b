/*
 * Performs blocking HTTP GET requests with the Apache HttpClient. Each call builds its own client
 * with a 10 second connect timeout and a 20 second read timeout, reads the body as UTF-8 and shuts
 * that client down afterwards. It blocks, so it must be called off the main thread.
 */
package com.talrivex.lybus.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Http 请求
 */
@SuppressWarnings("deprecation")
public class HttpClientHelper {
	/**
	 * Both timeouts are in milliseconds.
	 */
	private static final int CONNECTION_TIMEOUT = 10 * 1000;
	private static final int SO_TIMEOUT = 20 * 1000;

	/** 带超时设置的 HttpClient */
	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/** GET 请求，返回内容；失败或非 200 时抛出异常 */
	public static String getContent(String url) throws IOException {
		HttpClient client = getHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			int code = response.getStatusLine().getStatusCode();
			// Any status other than 200, or a 200 with no body, is reported as an IOException
			// whose message holds the code and the URL.
			if (code != HttpStatus.SC_OK || response.getEntity() == null) {
				throw new IOException("HTTP " + code + " " + url);
			}
			// The body is read fully before the finally block shuts the connection manager down,
			// so the returned string does not depend on the connection.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			// The client is shut down on every path, including a thrown error, so its connections
			// are released.
			client.getConnectionManager().shutdown();
		}
	}
}
