package com.syratec.service.client;

/**
 * Thrown when a client cannot be built from its configuration or a call cannot be intercepted.
 */
public class ServiceClientRuntimeException extends RuntimeException {
    public ServiceClientRuntimeException(String message) {
        super(message);
    }
}
