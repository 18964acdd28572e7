/*
 * Sends JSON POST requests asynchronously through one shared OkHttp client whose dispatcher runs
 * its calls on a bounded thread pool. The pool and client are built when the fields initialise.
 * afterConstruct then sets the pool's rejection policy and core-thread timeout and raises the
 * dispatcher limits, so those settings apply only after Spring has run it. sendPost returns as
 * soon as the call is queued, and responses are only logged and closed.
 */
package com.pribedor.flight.reservation.domain.common;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OHttpClientService {


    private final Logger logger = LoggerFactory.getLogger(OHttpClientService.class);

    /**
     * Core size is processors + 1 (9 on 8 processors), with at most 50 threads and room for 500
     * waiting tasks. Threads above the core count die after 30 s idle. The threads are non-daemon.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() + 1, 50, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(500), Util.threadFactory("OkHttp Dispatcher", false));

    private final OkHttpClient client =  new OkHttpClient.Builder().dispatcher(new Dispatcher(executor)).connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();

    @PostConstruct
    public void afterConstruct(){

        logger.info("afterConstruct");

        // When all threads are busy and the queue is full, the task runs on the submitting thread,
        // so sendPost can then block.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

        // Core threads also exit after 30 s idle, so an idle service keeps no threads alive.
        executor.allowCoreThreadTimeOut(true);

        Dispatcher dispatcher = client.dispatcher();
        // Dispatcher caps: at most 100 calls run at once, both overall and to any one host.
        // Further calls wait inside the dispatcher.
        dispatcher.setMaxRequests(100);
        dispatcher.setMaxRequestsPerHost(100);
    }

    public void sendPost(String baseUrl, String uri, String jsonString) {
        // The URL is a plain concatenation, so any slash between the parts must come from the
        // caller: "a" + "b/c" gives "ab/c".
        String url = String.join("", baseUrl, uri);
        Request request = new Request.Builder()
                .addHeader("Accept", "application/json")
                .url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString))
                .build();
        // The callbacks run on pool threads. A failure is only logged and is not retried or
        // reported to the caller.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                logger.info("onFailure {}", e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response){
                logger.info("onResponse {}", response);
                // The body is never read; closing the response frees its connection for reuse.
                response.close();
            }
        });
    }


}
