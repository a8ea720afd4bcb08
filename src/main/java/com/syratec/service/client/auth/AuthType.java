package com.syratec.service.client.auth;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The Authorization scheme; its prefix is put before the token.
 */
@Getter
@RequiredArgsConstructor
public enum AuthType {
    BEARER("Bearer "),
    BASIC("Basic ");

    private final String prefix;
}
