/*
 * Bridges Volley to OkHttp. executeRequest turns a Volley request into an OkHttp call, runs it
 * synchronously on Volley's network thread, and wraps the status, headers and body stream in a
 * Volley HttpResponse for Volley to read. One client is kept, and the per-request copies share its
 * connection pool and threads.
 */
package com.briretix.hr.worktimemobilelan.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's network layer over OkHttp. Each request gets the request's own timeout for
 * connecting, writing and reading.
 */
public class OkHttpStack extends BaseHttpStack {

    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // newBuilder reuses the shared pool, so a per-request timeout costs no new connections.
        // Volley's retry policy can raise getTimeoutMs on retries, and the raised value is picked
        // up here.
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());

        // additionalHeaders go in after the request's own, so they win when a name repeats.
        // header() replaces rather than adds, so each name is sent once.
        Map<String, String> headers = new HashMap<>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        switch (request.getMethod()) {
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.POST:
                byte[] body = request.getBody();
                // OkHttp requires a body for POST, so a request with none sends an empty one; the
                // content type comes from the request, for example application/json for JSON
                // requests.
                builder.post(RequestBody.create(MediaType.parse(request.getBodyContentType()), body != null ? body : new byte[0]));
                break;
            default:
                // Only GET and POST are sent; any other method throws before a call is made.
                throw new IllegalStateException("Unsupported request method: " + request.getMethod());
        }

        // A blocking call: a timeout or network failure comes out as an IOException for Volley to
        // retry or report.
        Response response = requestClient.newCall(builder.build()).execute();

        List<Header> responseHeaders = new ArrayList<>();
        Headers okHeaders = response.headers();
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }

        ResponseBody responseBody = response.body();
        // contentLength is -1 when the server gives no length. The body stream is not read here,
        // so the response stays open until Volley consumes it.
        return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(), responseBody.byteStream());
    }
}
