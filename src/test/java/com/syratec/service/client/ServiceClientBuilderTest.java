/*
 * End-to-end tests of the public builders, ServiceClientBuilder and ServiceClientsBuilder. Each
 * test builds a client for Api, calls the MockWebServer, and checks what the server recorded or
 * what the call returned. They cover both HTTP client types, caller interceptors and their order,
 * auth headers and the checks on auth settings, and trace headers by destination. They also cover
 * converters and call adapters, OkHttp log levels, timeouts, and the failure on an unknown request
 * id.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.RequestContext;

import io.opencensus.common.Scope;
import io.opencensus.implcore.trace.RecordEventsSpanImpl;
import io.opencensus.trace.Span;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.junit.jupiter.params.provider.NullSource;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceClientBuilderTest extends ServerTestBase {

    /**
     * Adapts a call whose method returns String to its body, read at once.
     */
    private static final CallAdapter.Factory EXECUTING_ADAPTER = new CallAdapter.Factory() {
        // Claims only methods declared to return a plain String. Returning null for any other type
        // lets Retrofit fall back to its default Call adapter for get and text.
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            return returnType != String.class ? null : new CallAdapter<String, String>() {
                @Override
                public Type responseType() {
                    return String.class;
                }

                @Override
                public String adapt(Call<String> call) {
                    // Runs the call synchronously inside adapt, so the api method returns the body
                    // itself. An IOException is wrapped as unchecked because adapt cannot throw
                    // checked exceptions.
                    try {
                        return call.execute().body();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            };
        }
    };

    @Test
    void okHttpClientReachesServer() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // A builder given only the url and api class uses the defaults, so the call goes through
        // OkHttp.
        Api api = new ServiceClientBuilder(url, Api.class).build();

        Response<ResponseBody> response = api.get().execute();

        assertEquals("ok", response.body().string());
        RecordedRequest request = server.takeRequest();
        assertEquals("/items", request.getPath());
        // The User-Agent prefix shows which HTTP client sent the request: okhttp/ for OkHttp here
        // and AHC/ for AsyncHttpClient below.
        assertTrue(request.getHeader("User-Agent").startsWith("okhttp/"));
    }

    @Test
    void asyncHttpClientReachesServer() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
        Api api = new ServiceClientBuilder(url, Api.class).setHttpClientType(HttpClientType.ASYNC_HTTP).build();

        Response<ResponseBody> response = api.get().execute();

        assertEquals(201, response.code());
        assertEquals("made", response.body().string());
        assertTrue(server.takeRequest().getHeader("User-Agent").startsWith("AHC/"));
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void callerInterceptorsSetRequestHeadersAndReadResponseHeaders(HttpClientType httpClientType) throws Exception {
        server.enqueue(new MockResponse().setHeader("X-Reply", "pong"));
        List<String> seen = new CopyOnWriteArrayList<>();
        // Interceptors run in the order they were added, whether singly or from a list. X-Caller
        // therefore arrives as one then two, alongside the adapter's own request id header. The
        // response interceptors read the response headers and record pong before second.
        Api api = new ServiceClientBuilder(url, Api.class)
                .setHttpClientType(httpClientType)
                .addRequestInterceptor(context -> context.getAdditionalRequestHeaders().put("X-Caller", "one"))
                .addRequestInterceptors(Collections.singletonList(
                        context -> context.getAdditionalRequestHeaders().put("X-Caller", "two")))
                .addResponseInterceptor(context -> context.getResponseHeaders().entries().stream()
                        .filter(header -> header.getKey().equalsIgnoreCase("X-Reply"))
                        .forEach(header -> seen.add(header.getValue())))
                .addResponseInterceptors(Collections.singletonList(context -> seen.add("second")))
                .build();

        api.get().execute().body().close();

        RecordedRequest request = server.takeRequest();
        assertEquals(Arrays.asList("one", "two"), request.getHeaders().values("X-Caller"));
        assertNotNull(request.getHeader(InterceptorAdapter.REQUEST_ID_HEADER));
        assertEquals(Arrays.asList("pong", "second"), seen);
    }

    @Test
    void tokenProviderSendsAuthorizationWithPrefixOfAuthType() throws Exception {
        // Three responses for three clients called in turn. The server records requests in arrival
        // order, so each takeRequest matches one client.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse());
        }
        ((Api) new ServiceClientBuilder(url, Api.class).setAuthTokenProvider(() -> "tok").build()).get().execute();
        ((Api) new ServiceClientBuilder(url, Api.class).setAuthType(AuthType.BASIC)
                .setAuthTokenProvider(() -> "dXNlcg==").build()).get().execute();
        ((Api) new ServiceClientBuilder(url, Api.class).setAuthTokenProvider(() -> " ").build()).get().execute();

        // With no type set, the Bearer prefix is used.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"));
        assertEquals("Basic dXNlcg==", server.takeRequest().getHeader("Authorization"));
        // A blank token gives no Authorization header at all, not a prefix with nothing after it.
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void authTypeAndTokenProviderMustBeConsistentInBothBuilders() {
        // Setting a type without a token provider fails at build.
        assertThrows(ServiceClientRuntimeException.class,
                () -> new ServiceClientBuilder(url, Api.class).setAuthType(AuthType.BEARER).build());
        // The deprecated builder starts with the default type, so a build without a provider fails.
        assertThrows(ServiceClientRuntimeException.class,
                () -> new ServiceClientsBuilder(url, Api.class.getName()).build());
        // With ServiceClientsBuilder, a provider without a type also fails, while clearing the
        // type and giving no provider builds.
        assertThrows(ServiceClientRuntimeException.class,
                () -> new ServiceClientsBuilder(url, Api.class.getName()).setAuthType(null)
                        .setAuthTokenProvider(() -> "tok").build());
        assertNotNull(new ServiceClientsBuilder(url, Api.class.getName()).setAuthType(null).build());
    }

    @Test
    void apiClassThatDoesNotLoadFailsAtBuild() {
        // The api class name is loaded only at build, and a name that cannot be loaded becomes
        // ServiceClientRuntimeException, as RetrofitClientFactory shows.
        assertThrows(ServiceClientRuntimeException.class,
                () -> new ServiceClientBuilder(url, "com.syratec.service.client.MissingApi").build());
    }

    @Test
    void tracerSendsB3HeadersOfChildSpanAndEndsItButNotToOuter() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        List<RequestContext> contexts = new CopyOnWriteArrayList<>();
        // Only the CLOUD client records its RequestContext, which is used below to reach the child
        // span the trace interceptor stored.
        Api cloud = new ServiceClientBuilder(url, Api.class).setTracer(TRACER)
                .setRequestDestination(RequestDestination.CLOUD).addResponseInterceptor(contexts::add).build();
        Api outer = new ServiceClientBuilder(url, Api.class).setTracer(TRACER)
                .setRequestDestination(RequestDestination.OUTER).build();

        // The parent span is made current with withSpan, so the traced call starts a child of it.
        // The scope closes after both calls.
        Span parent = TRACER.spanBuilder("parent").startSpan();
        try (Scope scope = TRACER.withSpan(parent)) {
            cloud.get().execute();
            outer.get().execute();
        }

        RecordedRequest request = server.takeRequest();
        // The cast holds only while the span is the first value in the context map.
        Span span = (Span) contexts.get(0).getContext().values().iterator().next();
        // The headers carry the parent's trace id, the child span's own id, and the parent's span
        // id as the parent. Sampled is 1 because of the always-sample config.
        assertEquals(parent.getContext().getTraceId().toLowerBase16(), request.getHeader("X-B3-TraceId"));
        assertEquals(span.getContext().getSpanId().toLowerBase16(), request.getHeader("X-B3-SpanId"));
        assertEquals(parent.getContext().getSpanId().toLowerBase16(), request.getHeader("X-B3-ParentSpanId"));
        assertEquals("1", request.getHeader("X-B3-Sampled"));
        // A set end timestamp shows the child span was ended once the response came back.
        assertNotNull(((RecordEventsSpanImpl) span).toSpanData().getEndTimestamp());
        // The second recorded request is the OUTER one, which carries no trace headers.
        assertNull(server.takeRequest().getHeader("X-B3-TraceId"));
    }

    @Test
    void interceptorsSeeRequestDestination() throws Exception {
        server.enqueue(new MockResponse());
        List<RequestDestination> seen = new CopyOnWriteArrayList<>();
        Api api = new ServiceClientBuilder(url, Api.class).setRequestDestination(RequestDestination.OUTER)
                .addRequestInterceptor(context -> seen.add(context.getRequestDestination())).build();

        api.get().execute();

        assertEquals(Collections.singletonList(RequestDestination.OUTER), seen);
    }

    @Test
    void convertersAndCallAdaptersReachRetrofit() {
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(new MockResponse().setBody("second"));
        Api setLists = new ServiceClientBuilder(url, Api.class)
                .setConverters(new ArrayList<>(Collections.singletonList(ScalarsConverterFactory.create())))
                .addCallAdapters(EXECUTING_ADAPTER).build();
        Api added = new ServiceClientBuilder(url, Api.class)
                .addConverter(ScalarsConverterFactory.create())
                .setCallAdapters(Collections.singletonList(EXECUTING_ADAPTER)).build();

        // plain() needs both parts: EXECUTING_ADAPTER for its String return type and the scalars
        // converter to read the body as a String.
        assertEquals("first", setLists.plain());
        assertEquals("second", added.plain());
    }

    @ParameterizedTest
    @NullSource
    @EnumSource(RequestLogLevel.class)
    void logLevelSetsWhatOkHttpClientLogs(RequestLogLevel logLevel) throws Exception {
        server.enqueue(new MockResponse().setHeader("X-Reply", "pong"));
        // The log lines are expected on the java.util.logging logger named after OkHttpClient.
        Logger logger = Logger.getLogger(OkHttpClient.class.getName());
        List<String> lines = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The logger is global, so the handler is removed in finally to stop it collecting lines
        // in later tests.
        logger.addHandler(handler);
        try {
            Api api = new ServiceClientBuilder(url, Api.class).setLogLevel(logLevel).build();
            api.get().execute().body().close();
        } finally {
            logger.removeHandler(handler);
        }

        String log = String.join("\n", lines);
        // A null level and NONE both log nothing.
        if (logLevel == null || logLevel == RequestLogLevel.NONE) {
            assertEquals("", log);
            return;
        }
        // Every level above NONE logs the request line and the status. Only HEADERS and BODY add
        // headers: the adapter's request id on the request side and X-Reply on the response side.
        assertTrue(log.contains("--> GET " + url + "items"), log);
        assertTrue(log.contains("<-- 200"), log);
        assertEquals(logLevel != RequestLogLevel.BASIC, log.contains(InterceptorAdapter.REQUEST_ID_HEADER + ": "), log);
        assertEquals(logLevel != RequestLogLevel.BASIC, log.contains("X-Reply: pong"), log);
    }

    @Test
    void asyncHttpClientWarnsThatItHasNoRequestLogging() {
        // Swaps System.err to capture the warning printed at build, and restores it in finally
        // even if build throws.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            new ServiceClientBuilder(url, Api.class).setHttpClientType(HttpClientType.ASYNC_HTTP)
                    .setLogLevel(RequestLogLevel.BASIC).build();
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Logging for AsyncHttpClient hasn't been supported yet."));
    }

    @Test
    void readTimeoutShorterThanServerDelayFailsCall() {
        // A 5-second header delay against a 1-second read timeout makes the call fail.
        server.enqueue(new MockResponse().setHeadersDelay(5, TimeUnit.SECONDS));
        HttpClientConfig httpClientConfig = new HttpClientConfig();
        httpClientConfig.setReadTimeOutInSeconds(1L);
        httpClientConfig.setConnectionTimeOutInSeconds(1L);
        Api api = new ServiceClientBuilder(url, Api.class).setHttpClientConfiguration(httpClientConfig).build();

        assertThrows(SocketTimeoutException.class, () -> api.get().execute());
    }

    @Test
    void deprecatedBuilderBuildsClientWithAuthInterceptorsAndConverters() throws Exception {
        server.enqueue(new MockResponse().setBody("old"));
        // ServiceClientsBuilder takes the api class by name, uses the Bearer prefix, and passes
        // converters and request interceptors through like the newer builder.
        Api api = new ServiceClientsBuilder(url, Api.class.getName())
                .setAuthTokenProvider(() -> "tok")
                .addConverters(ScalarsConverterFactory.create())
                .addRequestInterceptor(context -> context.getAdditionalRequestHeaders().put("X-Caller", "old"))
                .build();

        assertEquals("old", api.text().execute().body());
        RecordedRequest request = server.takeRequest();
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        assertEquals("old", request.getHeader("X-Caller"));
    }

    @Test
    void responseWithUnknownRequestIdFails() {
        server.enqueue(new MockResponse());
        // Replaces the request id the adapter put on the request with an id it never issued. When
        // the response returns, no context matches that id, and the call fails with
        // ServiceClientRuntimeException.
        Api api = new ServiceClientBuilder(url, Api.class).addRequestInterceptor(context -> {
            context.getAdditionalRequestHeaders().remove(InterceptorAdapter.REQUEST_ID_HEADER);
            context.getAdditionalRequestHeaders().put(InterceptorAdapter.REQUEST_ID_HEADER, "unknown");
        }).build();

        assertThrows(ServiceClientRuntimeException.class, () -> api.get().execute());
    }
}
