package com.pribedor.flight.reservation.domain.util;

import com.pribedor.flight.reservation.model.resp.azgo.AzGoResponse;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Synchronous HTTP calls over one shared OkHttp client.
 */
public class HttpClientUtil {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();

    private HttpClientUtil() {
    }

    /**
     * Posts the JSON string and returns the HTTP status code with the response body as text.
     * headers may be null. A connection failure throws IOException.
     */
    public static AzGoResponse doPostJsonStr(String url, String jsonStr, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, jsonStr));
        if (headers != null) {
            headers.forEach(builder::addHeader);
        }
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            AzGoResponse azGoResponse = new AzGoResponse();
            azGoResponse.setCode(response.code());
            azGoResponse.setResponseStr(response.body() == null ? null : response.body().string());
            return azGoResponse;
        }
    }
}
