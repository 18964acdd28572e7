/*
 * Gives the job tests one way each to write a table row, call a web route, and trigger an XXL-JOB
 * handler, all against the program that the parent test class starts.
 */
package com.pribedor.flight.reservation.jobs;

import com.pribedor.flight.reservation.ProgramTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;

/** Shared fixtures of the job tests: rows, requests on the program. */
abstract class JobsFixture extends ProgramTest {

    /** A suffix of this run: Redis (alarm keys) outlives the test database. */
    static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36).toUpperCase();

    /** Inserts one row: column, value, column, value, ... */
    void insert(String table, Object... columnsAndValues) {
        StringBuilder columns = new StringBuilder();
        Object[] values = new Object[columnsAndValues.length / 2];
        // Arguments must come in pairs: an odd count leaves the last column without a value and
        // fails on the array index. For example, insert("t", "a", 1, "b", 2) runs INSERT INTO t
        // (a,b) VALUES (?,?) with 1 and 2.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            columns.append(i == 0 ? "" : ",").append(columnsAndValues[i]);
            values[i / 2] = columnsAndValues[i + 1];
        }
        // Only the values are bound as parameters; the table and column names go straight into the
        // SQL text.
        jdbc.update("INSERT INTO " + table + " (" + columns + ") VALUES ("
                + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }

    static HttpResponse<String> http(String method, String pathAndQuery, String jsonBody) throws Exception {
        // A null body sends the request without one; the JSON content type is set either way, and
        // each call builds its own client.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + pathAndQuery))
                .header("Content-Type", "application/json")
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Triggers the XXL-JOB handler as the scheduler does; jobId must be its own per handler. */
    static String runJob(int jobId, String handler, String param) throws Exception {
        // Only double quotes in param are escaped. logId comes from nanoTime, so it differs per
        // call, and broadcast index 0 of 1 runs the handler on this executor alone.
        String body = "{\"jobId\":" + jobId + ",\"executorHandler\":\"" + handler + "\",\"executorParams\":\"" + param.replace("\"", "\\\"")
                + "\",\"executorBlockStrategy\":\"SERIAL_EXECUTION\",\"executorTimeout\":0,\"logId\":" + System.nanoTime()
                + ",\"logDateTime\":" + System.currentTimeMillis() + ",\"glueType\":\"BEAN\",\"glueSource\":\"\",\"glueUpdatetime\":0,"
                + "\"broadcastIndex\":0,\"broadcastTotal\":1}";
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9999/run"))
                .header("XXL-JOB-ACCESS-TOKEN", "flight-reservation-token").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // Returns the executor's raw reply to the trigger, not the handler's outcome, which the
        // tests await separately.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
