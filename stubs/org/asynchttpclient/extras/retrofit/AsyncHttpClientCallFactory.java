/*
 * Stand-in for AsyncHttpClientCallFactory of org.asynchttpclient:async-http-client-extras-retrofit2,
 * which the registry here does not serve. Written from its one caller, AsyncHttpCreationStrategy:
 * an okhttp3.Call.Factory whose calls really go through the given AsyncHttpClient. Only what that
 * caller and Retrofit use is here.
 */
package org.asynchttpclient.extras.retrofit;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import lombok.Builder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.Timeout;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.RequestBuilder;

/**
 * Makes okhttp3 calls that are sent by an AsyncHttpClient.
 */
@Builder
public class AsyncHttpClientCallFactory implements Call.Factory {
    private final AsyncHttpClient httpClient;

    @Override
    public Call newCall(Request request) {
        return new AsyncHttpClientCall(request);
    }

    private class AsyncHttpClientCall implements Call {
        private final Request request;
        private volatile ListenableFuture<org.asynchttpclient.Response> future;
        private volatile boolean executed;
        private volatile boolean canceled;

        AsyncHttpClientCall(Request request) {
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Response execute() throws IOException {
            try {
                return toResponse(send().get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(e.getMessage());
            } catch (ExecutionException e) {
                throw toIOException(e);
            }
        }

        @Override
        public void enqueue(Callback callback) {
            try {
                send().toCompletableFuture().whenComplete((response, failure) -> {
                    try {
                        if (failure != null) {
                            callback.onFailure(this, toIOException(failure));
                        } else {
                            callback.onResponse(this, toResponse(response));
                        }
                    } catch (IOException e) {
                        callback.onFailure(this, e);
                    }
                });
            } catch (IOException e) {
                callback.onFailure(this, e);
            }
        }

        private ListenableFuture<org.asynchttpclient.Response> send() throws IOException {
            if (executed) {
                throw new IllegalStateException("Already executed");
            }
            executed = true;
            RequestBuilder builder = new RequestBuilder(request.method()).setUrl(request.url().toString());
            request.headers().forEach(header -> builder.addHeader(header.getFirst(), header.getSecond()));
            if (request.body() != null) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                builder.setBody(buffer.readByteArray());
                MediaType contentType = request.body().contentType();
                if (contentType != null && request.header("Content-Type") == null) {
                    builder.setHeader("Content-Type", contentType.toString());
                }
            }
            future = httpClient.executeRequest(builder.build());
            return future;
        }

        private Response toResponse(org.asynchttpclient.Response response) {
            Headers.Builder headers = new Headers.Builder();
            for (Map.Entry<String, String> header : response.getHeaders()) {
                headers.add(header.getKey(), header.getValue());
            }
            MediaType contentType = response.getContentType() != null ? MediaType.parse(response.getContentType()) : null;
            return new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(response.getStatusCode())
                    .message(response.getStatusText())
                    .headers(headers.build())
                    .body(ResponseBody.create(response.getResponseBodyAsBytes(), contentType))
                    .build();
        }

        private IOException toIOException(Throwable failure) {
            Throwable cause = failure;
            while ((cause instanceof ExecutionException || cause instanceof CompletionException) && cause.getCause() != null) {
                cause = cause.getCause();
            }
            return cause instanceof IOException ? (IOException) cause : new IOException(cause.getMessage(), cause);
        }

        @Override
        public void cancel() {
            canceled = true;
            if (future != null) {
                future.cancel(true);
            }
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }

        @Override
        public Call clone() {
            return new AsyncHttpClientCall(request);
        }
    }
}
