/*
 * Contract for interceptors that add headers or state to a RequestContext.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.interceptor.RequestContext;

public interface RequestInterceptor {
    void processRequest(RequestContext requestContext);
}
