/*
 * Plugs an AsyncHttpClient into a Retrofit builder as its call factory, built from a service
 * client definition's HTTP settings. apply creates the client through createAsyncHttpClient and
 * wraps it in a call factory, so Retrofit sends its calls through that client. The interceptor
 * adapter is attached as the client's request and response filters. A log level is not applied;
 * setting one only logs a warning.
 */
package com.syratec.service.client.http;

import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import lombok.extern.slf4j.Slf4j;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.extras.retrofit.AsyncHttpClientCallFactory;

import retrofit2.Retrofit;

@Slf4j
public class AsyncHttpCreationStrategy implements HttpClientCreationStrategy {
    @Override
    public void apply(Retrofit.Builder builder, ServiceClientDefinition serviceClientDefinition, InterceptorAdapter interceptorAdapter) {
        AsyncHttpClientCallFactory callFactory = AsyncHttpClientCallFactory.builder()
                .httpClient(createAsyncHttpClient(serviceClientDefinition.getHttpClientConfig(), interceptorAdapter, serviceClientDefinition.getLogLevel())).build();
        builder.callFactory(callFactory);
    }

    private AsyncHttpClient createAsyncHttpClient(HttpClientConfig httpClientConfig, InterceptorAdapter interceptorAdapter, RequestLogLevel requestLogLevel) {
        log.info("createAsyncHttpClient");
        DefaultAsyncHttpClientConfig.Builder builder = new DefaultAsyncHttpClientConfig.Builder();
        if (interceptorAdapter != null) {
            // The filters are inner classes of this one adapter, so they share its table of
            // pending request contexts: the request filter stores a context that the response
            // filter later looks up by id.
            builder.addRequestFilter(interceptorAdapter.new RequestFilter());
            builder.addResponseFilter(interceptorAdapter.new ResponseFilter());
        }
        if (requestLogLevel != null) {
            log.warn("Logging for AsyncHttpClient hasn't been supported yet.");
        }
        DefaultAsyncHttpClientConfig config = builder
                .setCompressionEnforced(true)
                .setMaxConnectionsPerHost(httpClientConfig.getMaxConnectionsPerHost())
                .setMaxRequestRetry(httpClientConfig.getMaxRetries())
                .setTcpNoDelay(true)
                .setKeepAlive(true)
                .setPooledConnectionIdleTimeout(httpClientConfig.getPooledConnectionTimeOutInSeconds().intValue() * 1000)
                .setReadTimeout(httpClientConfig.getReadTimeOutInSeconds().intValue() * 1000)
                .setConnectTimeout(httpClientConfig.getConnectionTimeOutInSeconds().intValue() * 1000)
                .setFollowRedirect(true)
                .setMaxRedirects(5)
                .build();

        return new DefaultAsyncHttpClient(config);
    }
}
