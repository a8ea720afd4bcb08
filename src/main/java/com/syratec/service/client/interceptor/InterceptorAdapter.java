/*
 * Bridges pluggable request and response interceptors into OkHttp, as an application interceptor,
 * and into AsyncHttpClient, through the inner RequestFilter and ResponseFilter. For each outgoing
 * request a fresh context is created, tagged with its id as a header, run through the request
 * interceptors and stored in requestContexts; its added headers are then copied onto the request.
 * When the response arrives, the id is read back from the request headers, the context is removed,
 * response headers are copied into it, and the response interceptors run. Request handling for an
 * id must come before its response handling, and the MDC holds URL and id during each phase.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.MultiValuedMap;
import org.asynchttpclient.filter.FilterContext;
import org.asynchttpclient.filter.FilterException;
import org.slf4j.MDC;

@AllArgsConstructor
@Slf4j
@ToString
public class InterceptorAdapter implements Interceptor {
    /**
     * Lower-cased header name, x-request-id, written on each outgoing request and read back from
     * the request behind a response to find its context.
     */
    public static final String REQUEST_ID_HEADER = "X-Request-ID".toLowerCase();
    private static final String REQUEST_URL = "retrofit-url";
    private static final String REQUEST_ID = "retrofit-request-id";

    @NonNull
    private final List<RequestInterceptor> requestInterceptors;
    @NonNull
    private final List<ResponseInterceptor> responseInterceptors;
    @NonNull
    private final RequestContextFactory requestContextFactory;

    @ToString.Exclude
    private final Map<String, RequestContext> requestContexts = new ConcurrentHashMap<>();

    // headers whose values are not written to the debug log
    private static final List<String> skipLogHeaders = new ArrayList<>();

    static {
        // Entries are compared with lower-cased header names, so they must be lower case
        // themselves.
        skipLogHeaders.add("authorization");
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        String url = chain.request().url().toString();
        Request.Builder requestBuilder = chain.request().newBuilder();

        // Headers gathered in the context, the request id among them, go onto a copy of the
        // request; OkHttp requests are immutable, so the rebuilt request is the one that proceeds.
        beforeRequestSent(url, headersMap -> headersMap.entries().stream().forEach(entry -> {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
            if (!skipLogHeaders.contains(entry.getKey().toLowerCase())) {
                log.debug("added header {} : {}", entry.getKey(), entry.getValue());
            } else {
                log.debug("added header {}", entry.getKey());
            }

        }));

        Request request = requestBuilder.build();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // No response will come for this id, so its stored context is dropped here.
            requestContexts.remove(request.header(REQUEST_ID_HEADER));
            throw e;
        }
        // The id comes from the request attached to the response, which is the rebuilt one
        // carrying the id header. Each header value becomes its own multimap entry, so a header
        // with values a and b gives two entries.
        afterResponseReceived(getRequestIdFromResponse(response), responseHeaders ->
                response.headers().toMultimap().forEach(
                        (key, values) -> values.stream().forEach(
                                value -> responseHeaders.put(key, value))));
        return response;
    }


    /**
     * Async client counterpart of the request half of intercept: headers are added straight onto
     * the outgoing request's header collection, and the filter context is rebuilt with the same
     * async handler.
     */
    public class RequestFilter implements org.asynchttpclient.filter.RequestFilter {
        @Override
        public <T> FilterContext<T> filter(FilterContext<T> ctx) throws FilterException {
            beforeRequestSent(
                    ctx.getRequest().getUrl(), headersMap -> headersMap.entries().stream().forEach(entry -> {
                        ctx.getRequest().getHeaders().add(entry.getKey(), entry.getValue());
                        if (!skipLogHeaders.contains(entry.getKey().toLowerCase())) {
                            log.debug("added header {} : {}", entry.getKey(), entry.getValue());
                        } else {
                            log.debug("added header {}", entry.getKey());
                        }
                    }));
            return new FilterContext.FilterContextBuilder(ctx).asyncHandler(ctx.getAsyncHandler()).build();
        }
    }

    public class ResponseFilter implements org.asynchttpclient.filter.ResponseFilter {
        @Override
        public <T> FilterContext<T> filter(FilterContext<T> ctx) throws FilterException {
            // Response headers are copied one entry per value before the response interceptors
            // run; the id is read from the request headers that the request filter set.
            afterResponseReceived(getRequestIdFromCtx(ctx), responseHeaders -> ctx.getResponseHeaders().entries().stream().forEach(entry -> {
                responseHeaders.put(entry.getKey(), entry.getValue());
            }));
            return ctx;
        }
    }

    /**
     * Order matters: the id header is put in the context before interceptors run, so they can see
     * it, and the context is stored and headers applied only after all have run, so their
     * additions reach the request. Null interceptors are skipped.
     */
    private void beforeRequestSent(String url, Consumer<MultiValuedMap<String, String>> headersHandler) {
        RequestContext requestContext = requestContextFactory.create();
        setRequestId(requestContext);
        setExecutionContext(url, requestContext.getId());

        log.info("Request interception is started");
        requestInterceptors.stream()
                .filter(Objects::nonNull)
                .forEachOrdered(requestHandler -> requestHandler.processRequest(requestContext));
        requestContexts.put(requestContext.getId(), requestContext);
        headersHandler.accept(requestContext.getAdditionalRequestHeaders());
        log.info("Request interception is finished");
        clearExecutionContext();
    }

    private void afterResponseReceived(String requestId, Consumer<MultiValuedMap<String, String>> responseHeadersFiller) {
        // Removing instead of reading means each id is handled once; a second response for it, or
        // one whose request never passed through beforeRequestSent, finds null and throws.
        RequestContext requestContext = requestContexts.remove(requestId);
        if (requestContext == null) {
            throw new ServiceClientRuntimeException("Intercept a request with unexpected id:" + requestId);
        }
        // MDC values are restored from the stored context, since they were cleared at the end of
        // request interception.
        setExecutionContext(requestContext.getUrl(), requestContext.getId());
        responseHeadersFiller.accept(requestContext.getResponseHeaders());
        log.info("Response interception is started");
        responseInterceptors.stream()
                .forEachOrdered(responseHandler -> responseHandler.processResponse(requestContext));
        log.info("Response interception is finished");
        clearExecutionContext();
    }

    private void setRequestId(RequestContext requestContext) {
        requestContext.getAdditionalRequestHeaders().put(REQUEST_ID_HEADER, requestContext.getId());
    }

    private String getRequestIdFromResponse(Response response) {
        return response.request().header(REQUEST_ID_HEADER);
    }

    private String getRequestIdFromCtx(FilterContext<?> ctx) {
        return ctx.getRequest().getHeaders().get(REQUEST_ID_HEADER);
    }

    private void setExecutionContext(String url, String requestId) {
        MDC.put(REQUEST_URL, url);
        MDC.put(REQUEST_ID, requestId);
    }

    private void clearExecutionContext() {
        MDC.remove(REQUEST_URL);
        MDC.remove(REQUEST_ID);
    }
}
