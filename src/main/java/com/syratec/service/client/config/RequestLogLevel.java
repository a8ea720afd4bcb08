package com.syratec.service.client.config;

/**
 * How much of each call the HTTP client logs.
 */
public enum RequestLogLevel {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
