/*
 * Holds the state of one call shared by request and response interceptors: a fixed id, URL and
 * destination, plus mutable header multimaps and a free-form map for passing values from request
 * to response handling. The constructor is package-private, so contexts come from the context
 * factory.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.RequestDestination;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

@Getter
@ToString
public class RequestContext {
    private final String id;
    private final String url;
    private final RequestDestination requestDestination;

    private MultiValuedMap<String, String> additionalRequestHeaders = new ArrayListValuedHashMap<>();
    private MultiValuedMap<String, String> responseHeaders = new ArrayListValuedHashMap<>();
    private Map<String, Object> context = new HashMap<>();

    RequestContext(String id, String url, RequestDestination requestDestination) {
        this.id = id;
        this.url = url;
        this.requestDestination = requestDestination;
    }
}
