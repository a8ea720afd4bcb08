/*
 * Shared setup for the client tests. A new MockWebServer is started before each test and shut down
 * after it, and its root url is kept for building clients. The class also holds the Api interface
 * the clients target and one static tracer for all tests.
 */
package com.syratec.service.client;

import io.opencensus.trace.Tracer;
import io.opencensus.trace.Tracing;
import io.opencensus.trace.config.TraceConfig;
import io.opencensus.trace.samplers.Samplers;

import java.io.IOException;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * A MockWebServer on localhost for each test, the api the clients are built for, and a real
 * OpenCensus tracer that samples every span.
 */
abstract class ServerTestBase {
    static final Tracer TRACER = Tracing.getTracer();

    static {
        // Changes the global trace config once, when the class loads, so that every span is
        // sampled. The tests expect X-B3-Sampled to be 1 and read span data that depends on
        // sampling.
        TraceConfig traceConfig = Tracing.getTraceConfig();
        traceConfig.updateActiveTraceParams(traceConfig.getActiveTraceParams().toBuilder()
                .setSampler(Samplers.alwaysSample()).build());
    }

    /**
     * All three methods call the same path and differ only in return type. ResponseBody works with
     * Retrofit's defaults, Call<String> needs a scalars converter, and a bare String also needs a
     * custom call adapter.
     */
    interface Api {
        @GET("items")
        Call<ResponseBody> get();

        @GET("items")
        Call<String> text();

        @GET("items")
        String plain();
    }

    MockWebServer server;
    String url;

    @BeforeEach
    void startServer() throws IOException {
        server = new MockWebServer();
        server.start();
        // The root url ends in a slash, so the relative path items resolves to /items.
        url = server.url("/").toString();
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }
}
