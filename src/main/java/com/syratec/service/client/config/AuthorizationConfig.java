package com.syratec.service.client.config;

import com.syratec.service.client.auth.AuthTokenProviderFactory;
import com.syratec.service.client.auth.AuthType;

import java.util.Map;

import lombok.Data;

/**
 * The auth type, and the factory that makes the token provider from its params.
 */
@Data
public class AuthorizationConfig {
    public static final AuthType DEFAULT_AUTH_TYPE = AuthType.BEARER;

    private AuthType authType;
    private AuthTokenProviderFactory factory;
    private Map<String, String> params;
}
