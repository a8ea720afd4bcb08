/*
 * Adds one fixed set of configured header names and values to every request. The nested factory
 * builds the appender straight from its interceptor params and returns null when those params are
 * null or empty.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.RequestContext;

import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
@ToString
public class CustomHeaderAppender implements RequestInterceptor {

    @NonNull
    private final Map<String, String> configuredHeaders;

    @Override
    public void processRequest(RequestContext requestContext) {
        if (configuredHeaders != null) {
            // The entries are added to whatever headers earlier interceptors have already put in
            // the request.
            requestContext.getAdditionalRequestHeaders().putAll(configuredHeaders);
        }
    }

    public static class Factory implements RequestInterceptorFactory {

        public static final String INTERCEPTOR_NAME = "customHeaderAppender";

        @Override
        public RequestInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition) {
            log.trace("Create CustomHeaderAppender with params: {} , request destination: {}" , params, serviceClientDefinition.getDestination());
            if ((params != null) && (!params.isEmpty())) {
                // The params map itself becomes the header map, so each param name is sent as a
                // header name; for example, params {X-App=web} add the header X-App: web.
                return new CustomHeaderAppender(params);
            }
            log.warn("custom headers map is empty, it is not needed to create a CustomHeaderAppender");
            return null;
        }
    }
}
