/*
 * Singleton whose GET and form POST both go through request. It opens an HttpURLConnection, writes
 * the form body when one is given, and reads the whole response as UTF-8 only for 2xx codes. A
 * non-2xx status or any exception is logged and yields null, so callers test for null instead of
 * catching.
 */
package com.zalralor.helpers;

import android.content.Context;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain GET and form POST requests that return the response body, or null on failure.
 */
public class HttpClient {

	public static final String TAG = HttpClient.class.getName();
	private static final HttpClient INSTANCE = new HttpClient();

	/**
	 * The context is ignored; every call returns the same instance.
	 */
	public static HttpClient getInstance(Context context) {
		return INSTANCE;
	}

	public String makeHttpGetRequestGetString(String url) {
		return request(url, null);
	}

	public String postRequest(String url, List<NameValuePair> params) {
		StringBuilder form = new StringBuilder();
		try {
			for (NameValuePair param : params) {
				// Pairs are joined with '&' and encoded by URLEncoder: (q, "a b") and (n, "1")
				// give "q=a+b&n=1".
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			return null;
		}
		return request(url, form.toString());
	}

	private String request(String url, String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// Any non-null form, even an empty one, turns on output and so makes the request a
			// POST.
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Integer division groups statuses by hundreds: 204 gives 2 and passes, while 304
			// gives 3 and returns null.
			if (connection.getResponseCode() / 100 != 2) {
				Logger.loge(TAG, StringHelper.build("HTTP ", String.valueOf(connection.getResponseCode()), " for ", url));
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > -1) {
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.build("Request failed for ", url, ": ", e.toString()));
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early null returns.
				connection.disconnect();
			}
		}
	}
}
