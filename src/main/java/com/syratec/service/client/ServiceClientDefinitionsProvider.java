/*
 * Merges a caller's ServiceClientDefinition with a definition of defaults, field by field, so that
 * RetrofitClientFactory and the interceptor setup get a definition with the shared settings filled
 * in. The defaults are fixed in the constructor. They are either a definition the caller passes or
 * the built-in set from createBuiltInDefaults. getDefinition only reads them and returns a new
 * definition on each call, so the caller's definition is left unchanged.
 */
package com.syratec.service.client;

import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.InterceptorsConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Fills the fields that a caller left null from a definition of defaults.
 */
public class ServiceClientDefinitionsProvider {
    /**
     * Never null, because the constructor substitutes the built-in set, and it is only read after
     * construction.
     */
    private final ServiceClientDefinition defaults;

    /**
     * @param defaults The definition whose values fill the caller's null fields; null for the
     *                 built-in defaults.
     */
    public ServiceClientDefinitionsProvider(ServiceClientDefinition defaults) {
        this.defaults = defaults != null ? defaults : createBuiltInDefaults();
    }

    /**
     * Merges the caller's definition with the defaults.
     *
     * @param definition The caller's definition.
     * @return A new definition holding the caller's values, and the defaults where those are null.
     */
    public ServiceClientDefinition getDefinition(ServiceClientDefinition definition) {
        // The result is a new object, but nested values such as the HttpClientConfig, the
        // InterceptorsConfig and the lists are the same references as in the caller's definition
        // or the defaults. Mutating one of them later therefore changes every merged definition
        // that holds it.
        ServiceClientDefinition merged = new ServiceClientDefinition();
        merged.setUrl(ObjectUtils.defaultIfNull(definition.getUrl(), defaults.getUrl()));
        merged.setApiClass(ObjectUtils.defaultIfNull(definition.getApiClass(), defaults.getApiClass()));
        merged.setClientType(ObjectUtils.defaultIfNull(definition.getClientType(), defaults.getClientType()));
        merged.setDestination(ObjectUtils.defaultIfNull(definition.getDestination(), defaults.getDestination()));
        // Each field is taken whole. A non-null HttpClientConfig from the caller replaces the
        // default one entirely, and its null members are not filled from the defaults. For
        // example, the timeout test gives only read and connect timeouts, so the merged pool and
        // retry settings stay null.
        merged.setHttpClientConfig(ObjectUtils.defaultIfNull(definition.getHttpClientConfig(), defaults.getHttpClientConfig()));
        merged.setCallAdapters(ObjectUtils.defaultIfNull(definition.getCallAdapters(), defaults.getCallAdapters()));
        merged.setConverters(ObjectUtils.defaultIfNull(definition.getConverters(), defaults.getConverters()));
        merged.setLogLevel(ObjectUtils.defaultIfNull(definition.getLogLevel(), defaults.getLogLevel()));
        merged.setAuthz(ObjectUtils.defaultIfNull(definition.getAuthz(), defaults.getAuthz()));
        merged.setEnableTrace(ObjectUtils.defaultIfNull(definition.getEnableTrace(), defaults.getEnableTrace()));
        merged.setInterceptors(ObjectUtils.defaultIfNull(definition.getInterceptors(), defaults.getInterceptors()));
        return merged;
    }

    /**
     * The built-in set leaves url, apiClass, logLevel, authz, converters and callAdapters null. A
     * merged definition keeps null in those fields unless the caller set them.
     */
    private static ServiceClientDefinition createBuiltInDefaults() {
        HttpClientConfig httpClientConfig = new HttpClientConfig();
        // All timeouts are in seconds: 10 to connect, 30 to read and 60 for a pooled connection.
        // The pool allows at most 20 connections per host, with 3 retries.
        httpClientConfig.setConnectionTimeOutInSeconds(10L);
        httpClientConfig.setReadTimeOutInSeconds(30L);
        httpClientConfig.setPooledConnectionTimeOutInSeconds(60L);
        httpClientConfig.setMaxConnectionsPerHost(20);
        httpClientConfig.setMaxRetries(3);

        ServiceClientDefinition definition = new ServiceClientDefinition();
        definition.setClientType(HttpClientType.OK_HTTP);
        definition.setDestination(RequestDestination.CLASSIC);
        definition.setHttpClientConfig(httpClientConfig);
        definition.setEnableTrace(false);
        // An empty InterceptorsConfig rather than null, so a caller who configures no interceptors
        // still gets maps that can be read and added to.
        definition.setInterceptors(new InterceptorsConfig());
        return definition;
    }
}
