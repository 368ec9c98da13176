/*
 * getRequest and postRequest both open a connection through open, which sets the timeouts, and
 * pass it to read for the body. Any exception in either method is caught and becomes the empty
 * string.
 */
package com.velvador.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP to the app's server. HOST is read from the system property minfo.server, which points at
 * this machine unless set. A failed request answers "", which callers treat as NETWORK_ERROR.
 */
public class HttpUtils {

	public static final String HOST = System.getProperty("minfo.server", "http://127.0.0.1:8080");

	public static final String HOST1 = HOST;

	public static final int NETWORK_ERROR = -2;

	public static String getRequest(String url, Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// The first pair starts with '?' and the rest with '&', in the map's iteration
				// order. Only values are URL-encoded, so {q: "a b"} gives "?q=a+b". A null value
				// makes encode throw, so the call answers "".
				query.append(query.length() == 0 ? "?" : "&").append(param.getKey()).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			return read(open(url + query));
		} catch (Exception e) {
			return "";
		}
	}

	public static String postRequest(String url, String json) {
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (Exception e) {
			return "";
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten seconds each to connect and to read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	private static String read(HttpURLConnection conn) throws Exception {
		// Any status but 200, even another 2xx, yields an empty body.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return "";
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies until read reports the end of the stream, then decodes the whole body as UTF-8.
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
