/*
 * An IOException that carries an HTTP status code and, optionally, a target URL.
 */
package com.lanlazo.transfer.http;

import java.io.IOException;
import java.net.URL;

/**
 * An HTTP answer that is not a success; url holds the Location of a redirect, else null.
 */
public class HttpStatusException extends IOException {
    public final int code;
    public final URL url;

    public HttpStatusException(int code) {
        this(code, null);
    }

    public HttpStatusException(int code, URL url) {
        // Example: code 404 gives the message "HTTP 404", and with a URL the text gains " -> "
        // followed by the URL.
        super("HTTP " + code + (url != null ? " -> " + url : ""));
        this.code = code;
        this.url = url;
    }
}
