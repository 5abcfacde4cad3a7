package com.jaltatia.ecobici.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET. Returns the body of a 2xx answer; any other answer or an I/O error is logged and
 * gives "" (callers parse the result as JSON, so "" fails their parse).
 */
public class HTTPDataHandler {

    private static final String TAG = HTTPDataHandler.class.getName();

    public String getHTTPData(String urlString) {
        String data = "";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                StringBuilder body = new StringBuilder();
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = reader.read(buffer)) != -1) {
                        body.append(buffer, 0, read);
                    }
                }
                data = body.toString();
            } else {
                Log.e(TAG, "getHTTPData: HTTP " + code);
            }
        } catch (IOException e) {
            Log.e(TAG, "getHTTPData: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return data;
    }
}
