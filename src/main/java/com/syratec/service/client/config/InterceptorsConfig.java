package com.syratec.service.client.config;

import com.syratec.service.client.interceptor.request.RequestInterceptorFactory;
import com.syratec.service.client.interceptor.response.ResponseInterceptorFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * The configured interceptor factories, each with its params, in the order they were added.
 */
@Data
public class InterceptorsConfig {
    private Map<RequestInterceptorFactory, Map<String, String>> requests = new LinkedHashMap<>();
    private Map<ResponseInterceptorFactory, Map<String, String>> responses = new LinkedHashMap<>();
}
