package stubs.kafka;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Local Kafka for development: spring-kafka-test's embedded broker (with its ZooKeeper) in this JVM on
 * 127.0.0.1, with the program's consumer topic created. Usage: LocalKafka [port].
 */
public class LocalKafka {

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.WARN);
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, 1, "YT-C-RO_EMAIL_TOPIC")
                .kafkaPorts(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("LocalKafka ready: spring.kafka.bootstrap-servers=" + broker.getBrokersAsString() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
