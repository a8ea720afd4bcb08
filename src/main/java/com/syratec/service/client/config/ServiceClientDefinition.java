/*
 * A mutable Lombok bean with a getter and a setter for each field. Every field is an object type,
 * including the Boolean enableTrace, so any of them can be left null to mean unset.
 */
package com.syratec.service.client.config;

import com.syratec.service.client.HttpClientType;

import java.util.List;

import lombok.Data;

import retrofit2.CallAdapter;
import retrofit2.Converter;

/**
 * Everything a Retrofit client is built from. Null fields are filled by
 * ServiceClientDefinitionsProvider.
 */
@Data
public class ServiceClientDefinition {
    private String url;
    /**
     * A fully qualified class name, loaded with Class.forName only when the client is built.
     */
    private String apiClass;
    private HttpClientType clientType;
    private RequestDestination destination;
    private HttpClientConfig httpClientConfig;
    private List<CallAdapter.Factory> callAdapters;
    private List<Converter.Factory> converters;
    private RequestLogLevel logLevel;
    private AuthorizationConfig authz;
    private Boolean enableTrace;
    private InterceptorsConfig interceptors;
}
