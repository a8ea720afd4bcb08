package com.syratec.service.client.interceptor.response;

import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.Map;

/**
 * Makes a response interceptor from its configured params, or null when none is needed.
 */
public interface ResponseInterceptorFactory {
    ResponseInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition);
}
