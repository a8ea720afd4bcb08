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
 * Main builder class for instances of the service client framework.
 * Supports:
 * - HttpClient type selection
 * - Separate switchable configuration profiles
 * - Applying custom interceptors
 * - 'Trace portability' interceptors for OpenCensus
 * - Auth
 */
@Slf4j
public class ServiceClientBuilder {
    /**
     * Setters write into this instance until build, where applyDefault replaces it with the
     * definition returned by ServiceClientDefinitionsProvider.
     */
    private ServiceClientDefinition serviceClientDefinition = new ServiceClientDefinition();
    /**
     * Caller-added interceptors; build also hands these lists to the auth and trace suppliers
     * before the adapter is created.
     */
    private List<RequestInterceptor> requestInterceptors = new ArrayList<>();
    private List<ResponseInterceptor> responseInterceptors = new ArrayList<>();

    /**
     * Null is allowed: when a token provider is set, getAuthType falls back to
     * AuthorizationConfig.DEFAULT_AUTH_TYPE.
     */
    private AuthType authType;
    private AuthTokenProvider authTokenProvider;
    private Tracer tracer;

    /**
     * Stores only the class name from getName(), so this is equivalent to the String constructor
     * with that name.
     */
    public ServiceClientBuilder(@NonNull String url,@NonNull Class apiClass) {
        this(url, apiClass.getName());
    }

    public ServiceClientBuilder(@NonNull String url,@NonNull String apiClass) {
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
    public ServiceClientBuilder setHttpClientType(HttpClientType httpClientType) {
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
    public ServiceClientBuilder setRequestDestination(RequestDestination requestDestination) {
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
    public ServiceClientBuilder setHttpClientConfiguration(HttpClientConfig httpClientConfig) {
        serviceClientDefinition.setHttpClientConfig(httpClientConfig);
        return this;
    }

    /**
     * Add a single request interceptor.
     *
     * @param requestInterceptor The request interceptor to add.
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder addRequestInterceptor(RequestInterceptor requestInterceptor) {
        this.requestInterceptors.add(requestInterceptor);
        return this;
    }

    /**
     * Add a list of request interceptors.
     *
     * @param requestInterceptors The request interceptors to add.
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder addRequestInterceptors(List<RequestInterceptor> requestInterceptors) {
        this.requestInterceptors.addAll(requestInterceptors);
        return this;
    }

    /**
     * Add a single response interceptor.
     *
     * @param responseInterceptor The response interceptor to add.
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder addResponseInterceptor(ResponseInterceptor responseInterceptor) {
        this.responseInterceptors.add(responseInterceptor);
        return this;
    }

    /**
     * Add a list of response interceptors.
     *
     * @param responseInterceptors The response interceptors to add.
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder addResponseInterceptors(List<ResponseInterceptor> responseInterceptors) {
        this.responseInterceptors.addAll(responseInterceptors);
        return this;
    }

    /**
     * Select the auth type.
     *
     * @param authType The auth type to enable.
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    /**
     * Specify the token provider to use.
     *
     * @param authTokenProvider The token provider to use.
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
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
    public ServiceClientBuilder setTracer(Tracer tracer) {
        this.tracer = tracer;
        return this;
    }

    /**
     * Provide a list of call adapters
     *
     * @param callAdapters A list of call adapters
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder setCallAdapters(List<CallAdapter.Factory> callAdapters) {
        this.serviceClientDefinition.setCallAdapters(callAdapters);
        return this;
    }

    /**
     * Add single call adapter
     *
     * @param callAdapter A call adapter
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder addCallAdapters(CallAdapter.Factory callAdapter) {
        // The definition may hold no list yet, so one is created on the first add. After
        // setCallAdapters, further adds go into whatever list the definition then holds.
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
    public ServiceClientBuilder setConverters(List<Converter.Factory> converters) {
        this.serviceClientDefinition.setConverters(converters);
        return this;
    }

    /**
     * Add single converter factory
     *
     * @param converter A converter factory
     * @return A fully configured client builder.
     */
    public ServiceClientBuilder addConverter(Converter.Factory converter) {
        // Same lazy creation as for call adapters: the first add creates the list when the
        // definition has none.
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
    public ServiceClientBuilder setLogLevel(RequestLogLevel logLevel) {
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

        // Order matters: defaults are merged first, so the auth and trace suppliers receive the
        // final definition. The suppliers run before the adapter below captures the interceptor
        // lists.
        applyDefault();
        addAuth();
        addTrace();

        RetrofitClientFactory retrofitClientFactory = new RetrofitClientFactory();

        // The request context is built from the destination and url after defaults are applied, so
        // it sees the merged values rather than only the caller's settings.
        InterceptorAdapter interceptorAdapter = new InterceptorAdapter(requestInterceptors, responseInterceptors,
                new RequestContextFactory(serviceClientDefinition.getDestination(), serviceClientDefinition.getUrl()));

        // Unchecked cast: a T that does not match the api class fails with ClassCastException at
        // the caller's assignment, not here.
        return (T) retrofitClientFactory.createClient(serviceClientDefinition, interceptorAdapter);
    }

    private void addTrace() {
        if (this.tracer != null) {
            new TraceInterceptorsSupplier(this.tracer)
                    .supply(this.requestInterceptors, this.responseInterceptors, this.serviceClientDefinition);
        }
    }

    private void addAuth() {
        // An auth type without a token provider is rejected. A provider without an auth type is
        // accepted and uses the default type.
        if (authTokenProvider == null && authType != null) {
            throw new ServiceClientRuntimeException("Invalid configuration: authType and authTokenProvider are inconsistent.");
        }
        // Auth interceptors are added only when a token provider is present; with neither set, the
        // client is built without auth.
        if (authTokenProvider != null) {
            new AuthInterceptorsSupplier(getAuthType(), this.authTokenProvider)
                    .supply(this.requestInterceptors, this.responseInterceptors, this.serviceClientDefinition);

        }
    }

    private void applyDefault() {
        // The merged definition replaces the field, so any later step must read
        // serviceClientDefinition again rather than a reference held from before build.
        ServiceClientDefinitionsProvider serviceClientDefinitionsProvider = new ServiceClientDefinitionsProvider(null);
        this.serviceClientDefinition = serviceClientDefinitionsProvider.getDefinition(this.serviceClientDefinition);
    }

    private AuthType getAuthType() {
        // Null here means the caller never chose a type, or cleared it with setAuthType(null).
        return authType == null ? AuthorizationConfig.DEFAULT_AUTH_TYPE : authType;
    }
}
