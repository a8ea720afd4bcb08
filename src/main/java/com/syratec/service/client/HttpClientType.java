package com.syratec.service.client;

/**
 * The HTTP client that a built Retrofit client sends its calls through.
 */
public enum HttpClientType {
    OK_HTTP,
    ASYNC_HTTP
}
