package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.Map;

/**
 * Makes a request interceptor from its configured params, or null when none is needed.
 */
public interface RequestInterceptorFactory {
    RequestInterceptor create(Map<String, String> params, ServiceClientDefinition serviceClientDefinition);
}
