/*
 * Copies into each outgoing request the context headers whose names start with a fixed prefix,
 * matched without regard to case. The headers come from a ContextHeadersProvider that is queried
 * on every request. The nested factory skips OUTER destinations unless the propagateOuter param is
 * true, and builds the propagator for every other destination.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.RequestContext;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
@ToString(exclude = "contextHeadersProvider")
public class F9HeadersPropagator implements RequestInterceptor {

    // headers with this prefix should be propagated
    public static final String HEADER_NAME_PREFIX = "X-FIVE9".toLowerCase();

    private final ContextHeadersProvider contextHeadersProvider;

    @Override
    public void processRequest(RequestContext requestContext) {
        // The headers are read when the request is processed, so they reflect the context at that
        // moment.
        requestContext.getAdditionalRequestHeaders().putAll(getFive9Headers());
    }

    /**
     * Only the key is lower-cased for the prefix test; for example, a key "X-FIVE9-Id" becomes
     * "x-five9-id", matches, and is copied with its original spelling and value.
     */
    private Map<String, String> getFive9Headers() {
        return contextHeadersProvider.getHeaders().entrySet()
                .stream()
                .filter(entry -> entry.getKey().toLowerCase().startsWith(HEADER_NAME_PREFIX))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @AllArgsConstructor
    public static class Factory implements RequestInterceptorFactory {

        public static final String INTERCEPTOR_NAME = "f9HeadersPropagator";
        /**
         * Interceptor param that, when set to true, enables propagation for OUTER destinations.
         */
        public static final String PROPAGATE_FOR_OUTER_PROP_NAME = "propagateOuter";

        @NonNull
        private ContextHeadersProvider contextHeadersProvider;

        @Override
        public RequestInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition) {
            log.trace("Create F9HeadersPropagator with params: {} , request destination: {}" , params, serviceClientDefinition.getDestination());
            //for an outer destination headers are propagated only if explicitly enabled
            if (serviceClientDefinition.getDestination() ==  RequestDestination.OUTER
                    && ((params.get(PROPAGATE_FOR_OUTER_PROP_NAME) == null) || !Boolean.valueOf(params.get(PROPAGATE_FOR_OUTER_PROP_NAME)))) {
                log.warn("Request destination is OUTER and {} is not set to true, therefore the F9HeadersPropagator interceptor is not created", PROPAGATE_FOR_OUTER_PROP_NAME);
                return null;
            }
            //we will not check request destination and distinguish between headers for different destinations
            return new F9HeadersPropagator(contextHeadersProvider);
        }
    }
}
