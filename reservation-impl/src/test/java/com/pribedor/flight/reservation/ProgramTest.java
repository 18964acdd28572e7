package com.pribedor.flight.reservation;

import com.sun.net.httpserver.HttpServer;
import org.apache.dubbo.config.ReferenceConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import stubs.rocketmq.LocalRocketMq;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the whole program once for all tests, as its users reach it: the real RocketMQ name server and broker
 * on loopback, an embedded Kafka broker, MariaDB and Redis of this machine.
 */
@SpringBootTest(classes = ReservationApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/flight_reservation_test?createDatabaseIfNotExist=true")
@EmbeddedKafka(topics = "YT-C-RO_EMAIL_TOPIC", bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class ProgramTest {

    protected static final LocalRocketMq ROCKETMQ = new LocalRocketMq(19876, 10911, LocalRocketMq.CONSUMER_TOPICS);

    /** Posts received on 127.0.0.1:18089 (DingTalk robot webhooks, AzGo callback): "path?query" and body. */
    protected static final List<String[]> POSTS = new CopyOnWriteArrayList<>();

    static {
        try (java.sql.Connection connection = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            // A fresh database each run, so the schema file is applied whole.
            connection.createStatement().execute("DROP DATABASE IF EXISTS flight_reservation_test");
            ROCKETMQ.start();
            HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
            receiver.createContext("/", exchange -> {
                POSTS.add(new String[]{exchange.getRequestURI().toString(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
                byte[] answer = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            receiver.start();
            ROCKETMQ.waitForRoute(60_000, LocalRocketMq.CONSUMER_TOPICS.toArray(new String[0]));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected JdbcTemplate jdbc;

    /** A Dubbo consumer of the program's port, as a caller outside the program has it. */
    protected static <T> T dubbo(Class<T> type, String version) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setInterface(type);
        reference.setVersion(version);
        reference.setUrl("dubbo://127.0.0.1:20880");
        reference.setScope("remote");
        reference.setTimeout(30_000);
        reference.setRetries(0);
        return reference.get();
    }

    /** Waits, bounded, until the check answers true: for effects of messages that arrive on their own time. */
    protected static void await(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!Boolean.TRUE.equals(check.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 30 s");
            }
            Thread.sleep(200);
        }
    }
}
