/*
 * Supplies the context headers that F9HeadersPropagator filters on every request.
 */
package com.syratec.service.client.interceptor.request;

import java.util.Map;

public interface ContextHeadersProvider {

    Map<String, String> getHeaders();

}
