package com.syratec.service.client.example;

import com.syratec.service.client.ServiceClientBuilder;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

/**
 * Builds a client for the base URL given as the first argument, sends one GET to it with a token
 * and a header of its own, and prints the status and body.
 */
public class ExampleClient {

    interface Api {
        @GET(".")
        Call<String> get();
    }

    /**
     * Runs the example.
     *
     * @param args The base URL, ending in a slash.
     * @throws IOException When the call fails.
     */
    public static void main(String[] args) throws IOException {
        Api api = new ServiceClientBuilder(args[0], Api.class)
                .setAuthTokenProvider(() -> "example-token")
                .addRequestInterceptor(context -> context.getAdditionalRequestHeaders().put("X-Example", "1"))
                .addConverter(ScalarsConverterFactory.create())
                .build();
        Response<String> response = api.get().execute();
        System.out.println(response.code() + " " + (response.isSuccessful() ? response.body() : response.errorBody().string()));
    }
}
