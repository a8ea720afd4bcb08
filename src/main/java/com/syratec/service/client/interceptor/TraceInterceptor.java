/*
 * Creates an OpenCensus client span for each outgoing request, writes its B3 trace headers into
 * the request's additional headers, and ends the span when the response is handled. processRequest
 * stores the span in the request context map, and processResponse reads it back from there, so
 * both must run on the same RequestContext and in that order. One instance serves as both request
 * and response interceptor. The two nested factories each build it only for CLASSIC or CLOUD
 * destinations and return null for any other.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.request.RequestInterceptorFactory;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptorFactory;

import io.opencensus.common.Scope;
import io.opencensus.trace.Span;
import io.opencensus.trace.Tracer;
import io.opencensus.trace.Tracing;
import io.opencensus.trace.propagation.TextFormat;

import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MultiValuedMap;

@Slf4j
@AllArgsConstructor
public class TraceInterceptor implements RequestInterceptor, ResponseInterceptor {

    static final String TRACE_ID_HEADER = "X-B3-TraceId";
    static final String SPAN_ID_HEADER = "X-B3-SpanId";
    static final String PARENT_SPAN_ID_HEADER = "X-B3-ParentSpanId";
    static final String SAMPLED_HEADER = "X-B3-Sampled";
    static final String SAMPLED = "1";
    static final String NOT_SAMPLED = "0";
    /**
     * Key under which processRequest stores the span in the request context so that
     * processResponse can find and end it.
     */
    private static final String REQUEST_SPAN = "SPAN";
    private static final TextFormat traceContextB3Format = Tracing.getPropagationComponent().getB3Format();
    /**
     * Writes each injected B3 header into the multi-valued request header map.
     */
    private static final TextFormat.Setter<MultiValuedMap<String, String>> setter = new TextFormat.Setter<MultiValuedMap<String, String>>() {
        @Override
        public void put(
                MultiValuedMap<String, String> carrier, String key, String value) {
            carrier.put(key, value);
        }
    };
    /**
     * Returns the first value stored for a key, so the carrier must hold at least one value for
     * any key it is asked about.
     */
    private static final TextFormat.Getter<MultiValuedMap<String, String>> getter = new TextFormat.Getter<MultiValuedMap<String, String>>() {
        @Override
        @Nullable
        public String get(MultiValuedMap<String, String> carrier, String key) {
            return carrier.get(key).iterator().next();
        }
    };
    @NotNull
    private final Tracer tracer;

    @Override
    public void processRequest(RequestContext requestContext) {
        // Read before the new span starts, so this is the id of the enclosing span; it is null
        // when no valid span is current, and then no parent header is sent.
        String spanParentId = tracer.getCurrentSpan().getContext().isValid() ? tracer.getCurrentSpan().getContext().getSpanId().toLowerBase16() : null;
        // The span is named after the request URL and marked as a client call.
        Span span = tracer.spanBuilder(requestContext.getUrl()).setSpanKind(Span.Kind.CLIENT).startSpan();
        // The scope makes the new span current only for this block so inject reads its context;
        // closing the scope restores the previous span but leaves the span itself open until
        // processResponse.
        try (Scope scope = tracer.withSpan(span)) {
            requestContext.getContext().put(REQUEST_SPAN, span);
            //inject the TraceContext into the additional request headers
            traceContextB3Format.inject(tracer.getCurrentSpan().getContext(),
                    requestContext.getAdditionalRequestHeaders(), setter);
            // Added by hand after inject, and only when an enclosing span existed.
            if (spanParentId != null) {
                requestContext.getAdditionalRequestHeaders().put(TraceInterceptor.PARENT_SPAN_ID_HEADER, spanParentId);
            }
            log.trace("b3 trace headers was added");
        }
    }

    @Override
    public void processResponse(RequestContext requestContext) {
        Span span = (Span) requestContext.getContext().get(REQUEST_SPAN);
        // The span is made current again only around the log call, and the scope is closed before
        // the span ends.
        Scope scope = tracer.withSpan(span);
        log.trace("handleResponse with span {}", (span.getContext().getTraceId().toLowerBase16() + " " + span.getContext().getSpanId().toLowerBase16() + " " + (span.getContext().getTraceOptions().isSampled() ? "sampled" : "not sampled")));
        scope.close();
        // Ending the span here makes its recorded duration run from processRequest to this
        // response.
        span.end();
    }

    @RequiredArgsConstructor
    public static class ResponseFactory implements ResponseInterceptorFactory {

        public static final String INTERCEPTOR_NAME = "traceRestorer";

        @NonNull
        private final Tracer tracer;

        @Override
        public ResponseInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition) {
            RequestDestination requestDestination = serviceClientDefinition.getDestination();
            // Only CLASSIC and CLOUD destinations get tracing; the null result means no response
            // interceptor for any other destination.
            if (requestDestination == RequestDestination.CLASSIC || requestDestination == RequestDestination.CLOUD) {
                return new TraceInterceptor(tracer);
            }
            return null;
        }
    }

    @RequiredArgsConstructor
    public static class RequestFactory implements RequestInterceptorFactory {

        public static final String INTERCEPTOR_NAME = "tracePropagator";

        @NonNull
        private final Tracer tracer;

        @Override
        public RequestInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition) {
            RequestDestination requestDestination = serviceClientDefinition.getDestination();
            // Same destination rule as ResponseFactory, so a client gets either both halves of
            // tracing or neither.
            if (requestDestination == RequestDestination.CLASSIC || requestDestination == RequestDestination.CLOUD) {
                return new TraceInterceptor(tracer);
            }
            return null;
        }
    }

}
