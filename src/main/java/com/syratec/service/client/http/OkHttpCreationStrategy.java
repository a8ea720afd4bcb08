/*
 * Configures a Retrofit builder with an OkHttpClient built from a service client definition: read
 * and connect timeouts, the optional interceptor adapter, and an HTTP logging interceptor when a
 * log level other than NONE is set. The static table maps the client's own log levels to OkHttp's
 * logging levels.
 */
package com.syratec.service.client.http;

import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

@Slf4j
public class OkHttpCreationStrategy implements HttpClientCreationStrategy {

    /**
     * Read-only once the static block finishes; it covers the four levels this class passes to the
     * logging interceptor.
     */
    private static final Map<RequestLogLevel, HttpLoggingInterceptor.Level> conversions;

    static {
        Map<RequestLogLevel, HttpLoggingInterceptor.Level> source = new HashMap<>();
        source.put(RequestLogLevel.NONE, HttpLoggingInterceptor.Level.NONE);
        source.put(RequestLogLevel.BASIC, HttpLoggingInterceptor.Level.BASIC);
        source.put(RequestLogLevel.HEADERS, HttpLoggingInterceptor.Level.HEADERS);
        source.put(RequestLogLevel.BODY, HttpLoggingInterceptor.Level.BODY);

        conversions = Collections.unmodifiableMap(source);
    }

    @Override
    public void apply(Retrofit.Builder builder, ServiceClientDefinition serviceClientDefinition, InterceptorAdapter interceptorAdapter) {
        builder.client(buildOkHttpClient(serviceClientDefinition.getHttpClientConfig(), interceptorAdapter, serviceClientDefinition.getLogLevel()));
    }

    private OkHttpClient buildOkHttpClient(HttpClientConfig httpClientConfig, InterceptorAdapter interceptorAdapter, RequestLogLevel requestLogLevel) {
        log.info("buildOkHttpClient");
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // OkHttp takes the unit directly, so seconds pass through unconverted, unlike the
        // millisecond setters the async strategy needs.
        builder.readTimeout(httpClientConfig.getReadTimeOutInSeconds().intValue(), TimeUnit.SECONDS);
        builder.connectTimeout(httpClientConfig.getConnectionTimeOutInSeconds().intValue(), TimeUnit.SECONDS);

        if (interceptorAdapter != null) {
            // The adapter is added before the logging interceptor, so as application interceptors
            // it runs first and logging sees the request with the adapter's added headers.
            builder.addInterceptor(interceptorAdapter);
        }

        // Null and NONE both skip the logging interceptor, so conversions.get is only reached for
        // BASIC, HEADERS or BODY.
        if (requestLogLevel != null && requestLogLevel != RequestLogLevel.NONE) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(conversions.get(requestLogLevel));
            builder.addInterceptor(logging);
        }
        return builder.build();
    }
}
