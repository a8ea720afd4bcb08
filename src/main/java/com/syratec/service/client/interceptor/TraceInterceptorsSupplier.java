package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.opencensus.trace.Tracer;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Adds the B3 trace interceptors that the trace factories make for the definition's destination.
 */
@RequiredArgsConstructor
public class TraceInterceptorsSupplier {
    private final Tracer tracer;

    /**
     * Appends the trace interceptors; for a destination that is not traced, nothing.
     *
     * @param requestInterceptors     The request interceptors to append to.
     * @param responseInterceptors    The response interceptors to append to.
     * @param serviceClientDefinition The client's definition.
     */
    public void supply(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors,
                       ServiceClientDefinition serviceClientDefinition) {
        RequestInterceptor requestInterceptor = new TraceInterceptor.RequestFactory(tracer)
                .create(Collections.emptyMap(), serviceClientDefinition);
        ResponseInterceptor responseInterceptor = new TraceInterceptor.ResponseFactory(tracer)
                .create(Collections.emptyMap(), serviceClientDefinition);
        if (requestInterceptor != null) {
            requestInterceptors.add(requestInterceptor);
        }
        if (responseInterceptor != null) {
            responseInterceptors.add(responseInterceptor);
        }
    }
}
