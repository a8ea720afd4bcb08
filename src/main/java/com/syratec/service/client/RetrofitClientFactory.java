package com.syratec.service.client;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.http.AsyncHttpCreationStrategy;
import com.syratec.service.client.http.HttpClientCreationStrategy;
import com.syratec.service.client.http.OkHttpCreationStrategy;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import retrofit2.Retrofit;

/**
 * Creates the Retrofit client of a definition's api class over the HTTP client of its type.
 */
public class RetrofitClientFactory {

    /**
     * Creates the client.
     *
     * @param serviceClientDefinition The definition, with its defaults already applied.
     * @param interceptorAdapter      The adapter that runs the client's interceptors.
     * @return The Retrofit client of the definition's api class.
     */
    public Object createClient(ServiceClientDefinition serviceClientDefinition, InterceptorAdapter interceptorAdapter) {
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(serviceClientDefinition.getUrl());
        HttpClientCreationStrategy strategy = serviceClientDefinition.getClientType() == HttpClientType.ASYNC_HTTP
                ? new AsyncHttpCreationStrategy() : new OkHttpCreationStrategy();
        strategy.apply(builder, serviceClientDefinition, interceptorAdapter);
        if (serviceClientDefinition.getConverters() != null) {
            serviceClientDefinition.getConverters().forEach(builder::addConverterFactory);
        }
        if (serviceClientDefinition.getCallAdapters() != null) {
            serviceClientDefinition.getCallAdapters().forEach(builder::addCallAdapterFactory);
        }
        try {
            return builder.build().create(Class.forName(serviceClientDefinition.getApiClass()));
        } catch (ClassNotFoundException e) {
            throw new ServiceClientRuntimeException("Cannot load api class " + serviceClientDefinition.getApiClass());
        }
    }
}
