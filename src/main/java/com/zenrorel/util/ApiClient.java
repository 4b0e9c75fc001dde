/*
 * Sends blocking GET and POST requests and wraps each outcome in an ApiResponse holding the URL,
 * status code and body text. post puts the server root URL in front of the path and sends a JSON
 * body, while fetch and fetchWithParam send a GET to a full URL. All of them go through request,
 * which turns an I/O failure into a response with code 0 and a null body. Callers therefore test
 * isSuccessful or getErrorCode instead of catching exceptions.
 */
package com.zenrorel.util;

import accessibility.util.Logger;

import android.content.Context;
import android.net.Uri;

import app.core.ServerUrls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls to the app's server. Call it from worker threads only.
 */
public class ApiClient {
    /**
     * One shared instance, created eagerly; the class has no fields, so requests share no state.
     */
    private static final ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    /**
     * POSTs the body as JSON to a path under the server's root URL.
     */
    public ApiResponse post(Context context, String path, JSONObject body) {
        return request("POST", ServerUrls.getRootUrl(context) + path, body.toString());
    }

    public ApiResponse fetch(String url) {
        return request("GET", url, null);
    }

    public ApiResponse fetchWithParam(String url, String name, String value) {
        // appendQueryParameter percent-encodes the value, so a value such as "a b&c" arrives as
        // one parameter, a%20b%26c.
        return fetch(Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString());
    }

    /**
     * A request that can't reach the server gives a failed response with code 0.
     */
    private ApiResponse request(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, and getErrorStream may
            // return null, which becomes an empty body.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ApiResponse(url, code, in == null ? "" : readAll(in));
        } catch (IOException e) {
            Logger.warn("API_CLIENT", method + " " + url + " failed: " + e);
            // Code 0 with a null body marks an unreachable server, and getErrorCode maps it to
            // server_unreachable.
            return new ApiResponse(url, 0, null);
        } finally {
            // The connection is null only when new URL or openConnection threw before the
            // assignment.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }

    public static class ApiResponse {
        private final String url;
        private final int code;
        private final String body;

        ApiResponse(String url, int code, String body) {
            this.url = url;
            this.code = code;
            this.body = body;
        }

        public boolean isSuccessful() {
            // Only 2xx counts as success, so a 304, a 404 or a code 0 are all failed.
            return code >= 200 && code < 300;
        }

        public boolean isFailed() {
            return !isSuccessful();
        }

        public String getBody() {
            return body;
        }

        /**
         * Null when the body is not a JSON object.
         */
        public JSONObject getJson() {
            try {
                return body == null ? null : new JSONObject(body);
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * The server's error_code, or "server_unreachable" when no answer came.
         */
        public String getErrorCode() {
            JSONObject json = getJson();
            if (code == 0) {
                return "server_unreachable";
            }
            // A 404 whose body is {"error_code":"not_found"} gives not_found, while a non-JSON
            // body, or one without error_code, gives http_404.
            return json != null ? json.optString("error_code", "http_" + code) : "http_" + code;
        }

        @Override
        public String toString() {
            return "ApiResponse{" + code + " " + url + ": " + body + "}";
        }
    }
}
