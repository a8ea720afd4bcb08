package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.AuthorizationConfig;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.AuthInterceptorsSupplier;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.RequestContextFactory;
import com.syratec.service.client.interceptor.TraceInterceptorsSupplier;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.opencensus.trace.Tracer;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import retrofit2.CallAdapter;
import retrofit2.Converter;

/**
 * Builder class which should not be used.
 *
 * @see ServiceClientBuilder
 */
@Deprecated
@Slf4j
public class ServiceClientsBuilder {
    /**
     * Replaced by the definition from ServiceClientDefinitionsProvider when build runs
     * applyDefault.
     */
    private ServiceClientDefinition serviceClientDefinition = new ServiceClientDefinition();
    /**
     * Passed to the auth and trace suppliers in build, then captured by the InterceptorAdapter.
     */
    private List<RequestInterceptor> requestInterceptors = new ArrayList<>();
    private List<ResponseInterceptor> responseInterceptors = new ArrayList<>();

    /**
     * Starts at the default rather than null. addAuth treats any non-null authType without a token
     * provider as inconsistent, so a build without a provider must also clear this with
     * setAuthType(null).
     */
    private AuthType authType = AuthorizationConfig.DEFAULT_AUTH_TYPE;
    private AuthTokenProvider authTokenProvider;
    private Tracer tracer;

    public ServiceClientsBuilder(@NonNull String url,@NonNull String apiClass) {
        serviceClientDefinition.setUrl(url);
        serviceClientDefinition.setApiClass(apiClass);
    }

    /**
     * Specify the type of client implementation
     * that will be used for this instance of the framework.
     *
     * @param httpClientType The http client type.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setHttpClientType(HttpClientType httpClientType) {
        serviceClientDefinition.setClientType(httpClientType);
        return this;
    }

    /**
     * Specify the configuration destination
     * that will be used for this instance of the framework.
     *
     * @param requestDestination The request destination.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setRequestDestination(RequestDestination requestDestination) {
        serviceClientDefinition.setDestination(requestDestination);
        return this;
    }

    /**
     * Specify the exact configuration to use, for both the http client
     * and the interceptors.
     *
     * @param httpClientConfig The exact configuration to use.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setHttpClientConfiguration(HttpClientConfig httpClientConfig) {
        serviceClientDefinition.setHttpClientConfig(httpClientConfig);
        return this;
    }

    /**
     * Add a single request interceptor.
     *
     * @param requestInterceptor The request interceptor to add.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder addRequestInterceptor(RequestInterceptor requestInterceptor) {
        this.requestInterceptors.add(requestInterceptor);
        return this;
    }

    /**
     * Add a list of request interceptors.
     *
     * @param requestInterceptors The request interceptors to add.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder addRequestInterceptors(List<RequestInterceptor> requestInterceptors) {
        this.requestInterceptors.addAll(requestInterceptors);
        return this;
    }

    /**
     * Add a single response interceptor.
     *
     * @param responseInterceptor The response interceptor to add.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder addResponseInterceptor(ResponseInterceptor responseInterceptor) {
        this.responseInterceptors.add(responseInterceptor);
        return this;
    }

    /**
     * Add a list of response interceptors.
     *
     * @param responseInterceptors The response interceptors to add.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder addResponseInterceptors(List<ResponseInterceptor> responseInterceptors) {
        this.responseInterceptors.addAll(responseInterceptors);
        return this;
    }

    /**
     * Select the auth type.
     *
     * @param authType The auth type to enable.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    /**
     * Specify the token provider to use.
     *
     * @param authTokenProvider The token provider to use.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
        return this;
    }

    /**
     * Enable the 'trace portability' layer for OpenCensus
     *
     * @param tracer The initialized Tracer to use for
     *               trace and span creation.
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setTracer(Tracer tracer) {
        this.tracer = tracer;
        return this;
    }

    /**
     * Provide a list of call adapters
     *
     * @param callAdapters A list of call adapters
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setCallAdapters(List<CallAdapter.Factory> callAdapters) {
        this.serviceClientDefinition.setCallAdapters(callAdapters);
        return this;
    }

    /**
     * Add single call adapter
     *
     * @param callAdapter A call adapter
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder addCallAdapters(CallAdapter.Factory callAdapter) {
        // The first add creates the list when the definition has none.
        if (this.serviceClientDefinition.getCallAdapters() == null) {
            this.serviceClientDefinition.setCallAdapters(new ArrayList<>());
        }
        this.serviceClientDefinition.getCallAdapters().add(callAdapter);
        return this;
    }

    /**
     * Provide a list of converter factories
     *
     * @param converters A list of converter factories
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setConverters(List<Converter.Factory> converters) {
        this.serviceClientDefinition.setConverters(converters);
        return this;
    }

    /**
     * Add single converter factory
     *
     * @param converter A converter factory
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder addConverters(Converter.Factory converter) {
        // Same lazy list creation. This builder names the method addConverters, while
        // ServiceClientBuilder uses addConverter.
        if (this.serviceClientDefinition.getConverters() == null) {
            this.serviceClientDefinition.setConverters(new ArrayList<>());
        }
        this.serviceClientDefinition.getConverters().add(converter);
        return this;
    }

    /**
     * Access most key high level log schemes
     *
     * @param logLevel The highest log level that should be emitted
     * @return A fully configured client builder.
     */
    public ServiceClientsBuilder setLogLevel(RequestLogLevel logLevel) {
        this.serviceClientDefinition.setLogLevel(logLevel);
        return this;
    }

    /**
     * Builds and returns the fully configured Retrofit client.
     *
     * @param <T> the type of the client.
     * @return The built and configured client.
     */
    public <T> T build() {

        // Defaults are applied first so the suppliers see the merged definition. Auth runs before
        // trace, and both run before the adapter captures the lists.
        applyDefault();
        addAuth();
        addTrace();

        RetrofitClientFactory retrofitClientFactory = new RetrofitClientFactory();

        // The adapter is created after both suppliers have run, so it receives the lists they were
        // given.
        InterceptorAdapter interceptorAdapter = new InterceptorAdapter(requestInterceptors, responseInterceptors,
                new RequestContextFactory(serviceClientDefinition.getDestination(), serviceClientDefinition.getUrl()));

        // Unchecked cast: a mismatched T surfaces as ClassCastException at the caller.
        return (T) retrofitClientFactory.createClient(serviceClientDefinition, interceptorAdapter);
    }

    private void addTrace() {
        if (this.tracer != null) {
            new TraceInterceptorsSupplier(this.tracer)
                    .supply(this.requestInterceptors, this.responseInterceptors, this.serviceClientDefinition);
        }
    }

    private void addAuth() {
        // Interceptors are supplied only when both values are set. The check below covers the
        // cases where exactly one is set, and the two conditions never overlap.
        if (this.authTokenProvider != null && this.authType != null) {
            new AuthInterceptorsSupplier(this.authType, this.authTokenProvider)
                    .supply(this.requestInterceptors, this.responseInterceptors, this.serviceClientDefinition);
        }
        // Exactly one of provider and type set throws. Unlike ServiceClientBuilder, a provider
        // with a null authType is rejected instead of falling back to the default.
        if ((this.authTokenProvider != null && this.authType == null)
                || this.authTokenProvider == null && this.authType != null) {
            throw new ServiceClientRuntimeException("Invalid configuration: authType and authTokenProvider are inconsistent.");

        }
    }

    private void applyDefault() {
        ServiceClientDefinitionsProvider serviceClientDefinitionsProvider = new ServiceClientDefinitionsProvider(null);
        this.serviceClientDefinition = serviceClientDefinitionsProvider.getDefinition(this.serviceClientDefinition);
    }
}
