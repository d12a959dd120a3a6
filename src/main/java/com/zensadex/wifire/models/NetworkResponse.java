/*
 * Holds an HTTP-style result: a status code, a header map and a body stream. The setters return
 * this, so a response can be built in one chained expression, and the getters return the stored
 * references as they are.
 */
package com.zensadex.wifire.models;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class NetworkResponse {
    /**
     * 0 until setStatusCode is called.
     */
    int statusCode;
    Map<String, List<String>> headers;
    /**
     * The stream is stored as given; this class neither reads nor closes it, so whoever consumes
     * the content must close it.
     */
    InputStream content;

    public NetworkResponse() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public NetworkResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public NetworkResponse setContent(InputStream content) {
        this.content = content;
        return this;
    }

    public NetworkResponse setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public InputStream getContent() {
        return content;
    }
}
