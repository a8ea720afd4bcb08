package com.syratec.service.client.auth;

import java.util.Map;

/**
 * Makes a token provider from the params of an AuthorizationConfig; implemented by the library's
 * caller.
 */
public interface AuthTokenProviderFactory {
    AuthTokenProvider create(Map<String, String> params);
}
