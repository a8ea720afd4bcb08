package com.syratec.service.client.http;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import retrofit2.Retrofit;

/**
 * Puts an HTTP client of one type, built from the definition and running the adapter, on Retrofit.
 */
public interface HttpClientCreationStrategy {
    void apply(Retrofit.Builder builder, ServiceClientDefinition serviceClientDefinition, InterceptorAdapter interceptorAdapter);
}
