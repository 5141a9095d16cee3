/*
 * Fetches the whole body of a URL into memory, with fixed timeouts.
 */
package com.lanlazo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * The whole body of a GET; an answer other than 2xx is an IOException.
	 */
	public static byte[] download(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			// getResponseCode sends the request, so the timeouts, 15 s to connect and 30 s per
			// read, must be set before it.
			int code = connection.getResponseCode();
			// Integer division groups codes by their hundreds digit: 204 passes, while 304 or 404
			// throws.
			if (code / 100 != 2) throw new IOException("HTTP " + code + ": " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
