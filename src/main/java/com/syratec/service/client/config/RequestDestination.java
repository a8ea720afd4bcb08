package com.syratec.service.client.config;

/**
 * Where a client's requests go; tracing and header propagation depend on it.
 */
public enum RequestDestination {
    CLASSIC,
    CLOUD,
    OUTER
}
