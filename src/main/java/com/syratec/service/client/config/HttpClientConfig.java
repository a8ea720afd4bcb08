package com.syratec.service.client.config;

import lombok.Data;

/**
 * Timeouts, in seconds, and the connection pool and retry settings of the HTTP client.
 */
@Data
public class HttpClientConfig {
    private Integer maxConnectionsPerHost;
    private Integer maxRetries;
    private Long pooledConnectionTimeOutInSeconds;
    private Long readTimeOutInSeconds;
    private Long connectionTimeOutInSeconds;
}
