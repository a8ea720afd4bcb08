/*
 * Contract for response handlers; with no return value, any result must flow through the
 * RequestContext.
 */
package com.syratec.service.client.interceptor.response;

import com.syratec.service.client.interceptor.RequestContext;

public interface ResponseInterceptor {
    void processResponse(RequestContext context);
}
