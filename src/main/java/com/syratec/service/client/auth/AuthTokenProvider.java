package com.syratec.service.client.auth;

/**
 * Supplies the token of every request; implemented by the library's caller.
 */
public interface AuthTokenProvider {
    String getToken();
}
