/*
 * Fetches a URL with a single GET and returns the body decoded as UTF-8 text.
 */
package com.cynorio.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests over HttpURLConnection.
 */
public class HttpClient {

    /**
     * In milliseconds, applied separately to connecting and to each blocking read.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Returns the body, or null if it is empty; a status of 400 or more throws.
     */
    public String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // Sends the request and waits for the status; a 404, for example, becomes an
            // IOException naming the status and the URL.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Copies the body in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                String text = body.toString("UTF-8");
                return text.isEmpty() ? null : text;
            } finally {
                in.close();
            }
        } finally {
            // Runs even when an exception is thrown, so the connection is released on every path.
            connection.disconnect();
        }
    }
}
