/*
 * Adds an Authorization header to each request, made of the auth type's prefix followed by a token
 * fetched from the provider.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.interceptor.RequestContext;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
@ToString(exclude = "authTokenProvider")
public class AuthorizationHeaderAppender implements RequestInterceptor {

    public static final String AUTHORIZATION_HEADER = "Authorization";

    @NonNull
    private final AuthTokenProvider authTokenProvider;
    @NonNull
    private final AuthType authType;

    @Override
    public void processRequest(RequestContext requestContext) {
        // The token is requested anew for every request.
        String token = authTokenProvider.getToken();
        // A null or blank token adds no header; the request goes on without authorization and only
        // a warning is logged.
        if (StringUtils.isNotBlank(token)) {
            // The prefix is joined directly to the token, so any separator must already be part of
            // the prefix.
            String authZ = authType.getPrefix() + token;
            requestContext.getAdditionalRequestHeaders().put(AUTHORIZATION_HEADER, authZ);
        } else {
            log.warn("Auth token is empty");
        }

    }
}
