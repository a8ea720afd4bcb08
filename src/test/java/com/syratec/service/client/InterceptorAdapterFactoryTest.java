/*
 * Checks how a definition turns into interceptors on a live call. Each test builds a definition,
 * merges it with the built-in defaults through ServiceClientDefinitionsProvider, gets an
 * InterceptorAdapter from InterceptorAdapterFactory, and creates a Retrofit client against the
 * MockWebServer of ServerTestBase. Assertions read the request the server recorded, so header
 * order, auth, trace and custom headers are checked as actually sent. Some tests call interceptor
 * factories directly to check when they return null. The last test checks the provider's merge
 * rules on their own.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.AuthorizationConfig;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.InterceptorsConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.InterceptorAdapterFactory;
import com.syratec.service.client.interceptor.TraceInterceptor;
import com.syratec.service.client.interceptor.request.CustomHeaderAppender;
import com.syratec.service.client.interceptor.request.F9HeadersPropagator;

import io.opencensus.trace.Tracer;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InterceptorAdapterFactoryTest extends ServerTestBase {

    /**
     * Url and apiClass are set before the merge because the built-in defaults leave both null.
     * Tests that configure trace factories themselves pass a null tracer here.
     */
    private Api createClient(ServiceClientDefinition definition, Tracer tracer) {
        definition.setUrl(url);
        definition.setApiClass(Api.class.getName());
        ServiceClientDefinition merged = new ServiceClientDefinitionsProvider(null).getDefinition(definition);
        return (Api) new RetrofitClientFactory().createClient(merged, new InterceptorAdapterFactory(tracer).create(merged));
    }

    /**
     * Gives each test its own InterceptorsConfig, whose LinkedHashMaps keep the order in which
     * factories are put.
     */
    private static ServiceClientDefinition definitionFor(RequestDestination destination) {
        ServiceClientDefinition definition = new ServiceClientDefinition();
        definition.setDestination(destination);
        definition.setInterceptors(new InterceptorsConfig());
        return definition;
    }

    @Test
    void definitionGivesOrderedInterceptorsAuthAndTrace() throws Exception {
        server.enqueue(new MockResponse());
        ServiceClientDefinition definition = definitionFor(RequestDestination.CLASSIC);
        // Each new Factory is a separate map key, and the test expects all five X-Step values in
        // put order, a through e. This shows that request interceptors run in the configured
        // order.
        List<String> steps = Arrays.asList("a", "b", "c", "d", "e");
        for (String step : steps) {
            definition.getInterceptors().getRequests().put(new CustomHeaderAppender.Factory(), Collections.singletonMap("X-Step", step));
        }
        List<String> seen = new CopyOnWriteArrayList<>();
        // A response factory written as a lambda. It ignores the definition and returns an
        // interceptor that records its own name param, so seen shows that the response side ran
        // exactly once.
        definition.getInterceptors().getResponses().put(
                (params, serviceClientDefinition) -> context -> seen.add(params.get("name")), Collections.singletonMap("name", "seen"));
        AuthorizationConfig authz = new AuthorizationConfig();
        authz.setAuthType(AuthType.BASIC);
        // The token provider factory reads its token from the params map. The Authorization header
        // therefore comes out as the BASIC prefix followed by that param.
        authz.setFactory(params -> () -> params.get("token"));
        authz.setParams(Collections.singletonMap("token", "secret"));
        definition.setAuthz(authz);
        // With enableTrace true and a CLASSIC destination, the adapter factory adds trace headers,
        // which is checked through X-B3-TraceId.
        definition.setEnableTrace(true);

        createClient(definition, TRACER).get().execute();

        RecordedRequest request = server.takeRequest();
        assertEquals(steps, request.getHeaders().values("X-Step"));
        assertEquals("Basic secret", request.getHeader("Authorization"));
        assertNotNull(request.getHeader("X-B3-TraceId"));
        assertEquals(Collections.singletonList("seen"), seen);
    }

    @Test
    void customHeaderAppenderAddsItsParamsAsHeaders() throws Exception {
        server.enqueue(new MockResponse());
        Map<String, String> headers = new HashMap<>();
        headers.put("X-One", "1");
        headers.put("X-Two", "2");
        ServiceClientDefinition definition = definitionFor(RequestDestination.CLASSIC);
        definition.getInterceptors().getRequests().put(new CustomHeaderAppender.Factory(), headers);

        createClient(definition, null).get().execute();

        RecordedRequest request = server.takeRequest();
        assertEquals("1", request.getHeader("X-One"));
        assertEquals("2", request.getHeader("X-Two"));
        // Empty or null params give no interceptor, so a factory configured without headers adds
        // nothing to the chain.
        assertNull(new CustomHeaderAppender.Factory().create(Collections.emptyMap(), definition));
        assertNull(new CustomHeaderAppender.Factory().create(null, definition));
    }

    @Test
    void f9PropagatorForwardsOnlyHeadersStartingWithFive9PrefixInAnyCase() throws Exception {
        server.enqueue(new MockResponse());
        Map<String, String> contextHeaders = new HashMap<>();
        // Matching is a case-insensitive prefix test. The upper-case and lower-case names pass,
        // while a name holding the prefix only after another word is dropped, and so is the
        // unrelated header.
        contextHeaders.put("X-FIVE9-CALL", "call");
        contextHeaders.put("x-five9-tenant", "tenant");
        contextHeaders.put("My-X-FIVE9", "inside");
        contextHeaders.put("X-Other", "other");
        ServiceClientDefinition definition = definitionFor(RequestDestination.CLOUD);
        // The factory takes a supplier of the current headers. Here it returns a fixed map, so the
        // test controls exactly what could be forwarded.
        definition.getInterceptors().getRequests().put(new F9HeadersPropagator.Factory(() -> contextHeaders), Collections.emptyMap());

        createClient(definition, null).get().execute();

        RecordedRequest request = server.takeRequest();
        assertEquals("call", request.getHeader("X-FIVE9-CALL"));
        assertEquals("tenant", request.getHeader("x-five9-tenant"));
        assertNull(request.getHeader("My-X-FIVE9"));
        assertNull(request.getHeader("X-Other"));
    }

    @Test
    void f9PropagatorForOuterOnlyWhenPropagateOuterIsTrue() {
        // For OUTER, a propagator is made only when propagateOuter reads as true, and case is
        // ignored, as TRUE shows. A missing or false value gives null, while CLASSIC gets a
        // propagator even with no params.
        F9HeadersPropagator.Factory factory = new F9HeadersPropagator.Factory(Collections::emptyMap);
        ServiceClientDefinition outer = definitionFor(RequestDestination.OUTER);

        assertNull(factory.create(Collections.emptyMap(), outer));
        assertNull(factory.create(Collections.singletonMap("propagateOuter", "false"), outer));
        assertNotNull(factory.create(Collections.singletonMap("propagateOuter", "TRUE"), outer));
        assertNotNull(factory.create(Collections.emptyMap(), definitionFor(RequestDestination.CLASSIC)));
    }

    @ParameterizedTest
    @EnumSource(RequestDestination.class)
    void traceFactoriesTraceClassicAndCloudButNotOuter(RequestDestination destination) throws Exception {
        server.enqueue(new MockResponse());
        ServiceClientDefinition definition = definitionFor(destination);
        // The trace factories are configured directly instead of through enableTrace, so the check
        // covers the factories' own destination rule: CLASSIC and CLOUD get X-B3-TraceId, OUTER
        // does not.
        definition.getInterceptors().getRequests().put(new TraceInterceptor.RequestFactory(TRACER), Collections.emptyMap());
        definition.getInterceptors().getResponses().put(new TraceInterceptor.ResponseFactory(TRACER), Collections.emptyMap());

        createClient(definition, null).get().execute();

        assertEquals(destination != RequestDestination.OUTER, server.takeRequest().getHeader("X-B3-TraceId") != null);
    }

    @Test
    void failedCallLeavesNoRequestContextBehind() throws Exception {
        // The response headers are delayed 2 seconds against a 1-second read timeout, so the call
        // fails with SocketTimeoutException.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        ServiceClientDefinition definition = definitionFor(RequestDestination.CLASSIC);
        definition.setUrl(url);
        definition.setApiClass(Api.class.getName());
        HttpClientConfig httpClientConfig = new HttpClientConfig();
        httpClientConfig.setReadTimeOutInSeconds(1L);
        httpClientConfig.setConnectionTimeOutInSeconds(1L);
        definition.setHttpClientConfig(httpClientConfig);
        ServiceClientDefinition merged = new ServiceClientDefinitionsProvider(null).getDefinition(definition);
        // The adapter is kept in a variable so that its internal state can be read after the
        // failed call.
        InterceptorAdapter adapter = new InterceptorAdapterFactory(TRACER).create(merged);
        Api api = (Api) new RetrofitClientFactory().createClient(merged, adapter);

        assertThrows(SocketTimeoutException.class, () -> api.get().execute());
        // Reads the adapter's private requestContexts map by reflection. It must be empty after
        // the failure, so the context stored for the request is removed even when no response
        // arrives.
        Field requestContexts = InterceptorAdapter.class.getDeclaredField("requestContexts");
        requestContexts.setAccessible(true);
        assertEquals(Collections.emptyMap(), requestContexts.get(adapter));
    }

    @Test
    void providerFillsDefaultsOnlyWhereCallerLeftNull() {
        // Only clientType and enableTrace are set. Both must survive the merge, while every other
        // field takes its built-in value.
        ServiceClientDefinition caller = new ServiceClientDefinition();
        caller.setClientType(HttpClientType.ASYNC_HTTP);
        caller.setEnableTrace(true);

        ServiceClientDefinition merged = new ServiceClientDefinitionsProvider(null).getDefinition(caller);

        assertEquals(HttpClientType.ASYNC_HTTP, merged.getClientType());
        assertEquals(true, merged.getEnableTrace());
        assertEquals(RequestDestination.CLASSIC, merged.getDestination());
        assertEquals(Arrays.asList(10L, 30L, 60L), Arrays.asList(merged.getHttpClientConfig().getConnectionTimeOutInSeconds(),
                merged.getHttpClientConfig().getReadTimeOutInSeconds(), merged.getHttpClientConfig().getPooledConnectionTimeOutInSeconds()));
        assertEquals(Arrays.asList(20, 3), Arrays.asList(merged.getHttpClientConfig().getMaxConnectionsPerHost(),
                merged.getHttpClientConfig().getMaxRetries()));
        assertEquals(Collections.emptyMap(), merged.getInterceptors().getRequests());
        // The built-in set has no log level, so it stays null.
        assertNull(merged.getLogLevel());
        // A fresh definition takes enableTrace false from the built-ins. A provider given its own
        // defaults uses them, here OUTER, in place of the built-in CLASSIC.
        assertEquals(false, new ServiceClientDefinitionsProvider(null).getDefinition(new ServiceClientDefinition()).getEnableTrace());
        assertEquals(RequestDestination.OUTER, new ServiceClientDefinitionsProvider(definitionFor(RequestDestination.OUTER))
                .getDefinition(new ServiceClientDefinition()).getDestination());
    }
}
