package com.syratec.service.client.interceptor;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.request.AuthorizationHeaderAppender;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Adds the interceptor that puts the Authorization header on every request.
 */
@RequiredArgsConstructor
public class AuthInterceptorsSupplier {
    private final AuthType authType;
    private final AuthTokenProvider authTokenProvider;

    /**
     * Appends an AuthorizationHeaderAppender to the request interceptors.
     *
     * @param requestInterceptors     The request interceptors to append to.
     * @param responseInterceptors    The response interceptors, left as they are.
     * @param serviceClientDefinition The client's definition.
     */
    public void supply(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors,
                       ServiceClientDefinition serviceClientDefinition) {
        requestInterceptors.add(new AuthorizationHeaderAppender(authTokenProvider, authType));
    }
}
