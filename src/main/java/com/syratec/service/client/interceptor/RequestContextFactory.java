/*
 * Makes request contexts for one client, each with a new random UUID string as id and this
 * factory's URL and destination, both required non-null.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.RequestDestination;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class RequestContextFactory {
    @NonNull
    private RequestDestination requestDestination;
    @NonNull
    private String url;

    public RequestContext create() {
        return new RequestContext(UUID.randomUUID().toString(), url, requestDestination);
    }
}
