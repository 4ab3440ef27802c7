/*
 * Performs a blocking HTTP GET and returns the body as a string, for use off the main thread.
 * Every failure is logged and turned into null, including exceptions from URL parsing or I/O. The
 * finally block closes the stream and disconnects on every path.
 */
package com.dallavan.weatherapp.constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the worker threads of the loaders.
 */
public class NetworkUtils {

    private static final int TIMEOUT_MS = 10000;

    /**
     * Returns the response body as UTF-8 text, or null on any failure (bad URL, no network,
     * timeout, non-2xx status).
     */
    public static String fetchUrl(String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("GET");
            // getResponseCode sends the request and waits for the headers. With both timeouts set,
            // a stalled connect or read ends in a caught exception after about 10 s.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once, after the whole body is buffered, keeps a multi-byte UTF-8 character
            // from being split across two 8192-byte reads.
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            AppLog.logDebug("fetchUrl failed: " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
