/*
 * Builds one InterceptorAdapter per service client definition. Request and response interceptor
 * lists are first created from the definition's configured factories, then handed to a tracing
 * supplier and an auth supplier, in that order, each only when its setting is present. The adapter
 * gets the lists plus a context factory fixed to the definition's destination and URL. A tracer
 * given at construction is kept behind a supplier, or as null when absent, which turns tracing off
 * for every definition this factory handles.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.config.AuthorizationConfig;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.opencensus.trace.Tracer;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@ToString
public class InterceptorAdapterFactory {
    private final Supplier<Tracer> tracer;

    public InterceptorAdapterFactory(Tracer tracer) {
        // A null tracer leaves the field null, which addTracing checks before calling get.
        this.tracer = tracer != null ? () -> tracer : null;
    }

    public InterceptorAdapter create(ServiceClientDefinition serviceClientDefinition) {
        List<RequestInterceptor> requestInterceptors = buildRequestInterceptorFromDefinition(serviceClientDefinition);
        List<ResponseInterceptor> responseInterceptors = buildResponseInterceptorFromDefinition(serviceClientDefinition);
        // The lists already hold the config-built interceptors when the tracing and auth suppliers
        // receive them.
        addTracing(requestInterceptors, responseInterceptors, serviceClientDefinition);
        addAuth(requestInterceptors, responseInterceptors, serviceClientDefinition);

        InterceptorAdapter interceptorAdapter =  new InterceptorAdapter(requestInterceptors, responseInterceptors,
                new RequestContextFactory(serviceClientDefinition.getDestination(), serviceClientDefinition.getUrl()));
        log.info("Created InterceptorAdapter: {}", interceptorAdapter);
        return interceptorAdapter;
    }

    private void addAuth(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors, ServiceClientDefinition serviceClientDefinition) {
        AuthorizationConfig authorizationConfig = serviceClientDefinition.getAuthz();
        if (authorizationConfig != null) {
            // The configured factory is asked for a token provider from the auth params on every
            // create call.
            AuthTokenProvider authTokenProvider = authorizationConfig.getFactory().create(authorizationConfig.getParams());
            new AuthInterceptorsSupplier(authorizationConfig.getAuthType(), authTokenProvider)
                    .supply(requestInterceptors, responseInterceptors, serviceClientDefinition);
        }
    }

    private void addTracing(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors, ServiceClientDefinition serviceClientDefinition) {
        // Both the definition's trace flag and a tracer from construction are needed; if either is
        // missing, no tracing interceptors are added.
        if (serviceClientDefinition.getEnableTrace() && tracer != null) {
                new TraceInterceptorsSupplier(tracer.get()).supply(
                        requestInterceptors, responseInterceptors, serviceClientDefinition
                );
        }
    }

    private List<RequestInterceptor> buildRequestInterceptorFromDefinition(ServiceClientDefinition serviceClientDefinition) {
        // Each map key is a factory and its value is that factory's settings.
        // Factories that return null add nothing. Run order follows the map's iteration order.
        return serviceClientDefinition.getInterceptors().getRequests().entrySet().stream()
                .map(entry -> entry.getKey().create(entry.getValue(), serviceClientDefinition))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<ResponseInterceptor> buildResponseInterceptorFromDefinition(ServiceClientDefinition serviceClientDefinition) {
        return serviceClientDefinition.getInterceptors().getResponses().entrySet().stream()
                .map(entry -> entry.getKey().create(entry.getValue(), serviceClientDefinition))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
