/*
 * Runs a RocketMQ name server and one broker inside this JVM. start creates the temporary folder
 * and starts the name server, then builds the broker and writes the given topics into its topic
 * table before starting it. waitForRoute then polls until clients can see those topics, and
 * shutdown stops the broker before the name server and removes the folder.
 */
package stubs.rocketmq;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Local RocketMQ 4.9.4 for development and tests: a name server and one broker in this JVM, advertised on
 * 127.0.0.1, store in a temporary folder (deleted on shutdown), topic auto-creation on, and the program's
 * consumer topics created before the broker registers. Usage: LocalRocketMq [namesrvPort] [brokerPort].
 */
public class LocalRocketMq {

    /** Topics of the program's consumers: the @RocketMQMessageListener ones and those of MqBeansConfig's consumers. */
    public static final List<String> CONSUMER_TOPICS = List.of(
            "payment", "adpayment", "changeOrder",
            "GH_Baggage_Result", "GH_Ticket_New_Result", "GH_Ticket_Result", "Gordian_Baggage_Fulfill_Topic",
            "Gordian_Fulfill_Topic", "SZJZ_ORDER_INFO", "Topic_Alter_Status", "Topic_Claim_Contract",
            "Topic_Order_Baggage", "Topic_Order_CheckInSeat", "Topic_Order_Insurance", "Topic_Order_Koala",
            "Topic_Order_Self_Owned", "Topic_Order_TripAdd", "Topic_Order_TripAdd_BRB", "Topic_Order_TripAdd_ESIM",
            "Topic_Order_TripAdd_VLG", "Topic_Order_Unpaid", "gordian_callback_topic", "topic_not_issued");

    private final int namesrvPort;
    private final int brokerPort;
    private final Collection<String> topics;
    private Path dir;
    private NamesrvController namesrv;
    private BrokerController broker;

    public LocalRocketMq(int namesrvPort, int brokerPort, Collection<String> topics) {
        this.namesrvPort = namesrvPort;
        this.brokerPort = brokerPort;
        this.topics = topics;
    }

    public String getNamesrvAddr() {
        return "127.0.0.1:" + namesrvPort;
    }

    public void start() throws Exception {
        // As the broker's own startup does: without it the first registration goes out as protocol version 0 and
        // the name server takes the broker without its topics until the next registration, 10 s later.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        dir = Files.createTempDirectory("local-rocketmq");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir.resolve("namesrv/kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(dir.resolve("namesrv/namesrv.properties").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("name server did not initialize");
        }
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(getNamesrvAddr());
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(dir.resolve("store").toString());
        storeConfig.setStorePathCommitLog(dir.resolve("store/commitlog").toString());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        // Each topic gets 4 read and 4 write queues, with both read and write permission.
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, PermName.PERM_READ | PermName.PERM_WRITE));
        }
        broker.start(); // registers the broker with all its topics at the name server
    }

    /** On Java 17 the store's unmapping needs --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED. */
    public void shutdown() {
        try {
            if (broker != null) {
                broker.shutdown();
            }
        } finally {
            if (namesrv != null) {
                namesrv.shutdown();
            }
            if (dir != null) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Reverse path order puts every entry before the folder that holds it, so
                    // files are deleted before their folders.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                } catch (Exception e) {
                    System.err.println("could not delete " + dir + ": " + e);
                }
            }
        }
    }

    /** Waits until a client gets each topic's route from the name server; fails after timeoutMillis. */
    public void waitForRoute(long timeoutMillis, String... topics) throws Exception {
        DefaultMQProducer probe = new DefaultMQProducer("local-rocketmq-route-probe");
        probe.setNamesrvAddr(getNamesrvAddr());
        probe.setInstanceName("route-probe-" + System.nanoTime());
        probe.start();
        try {
            // One deadline is shared by all topics, so main's 60000 ms bounds the whole wait, not
            // the wait for each topic.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            for (String topic : topics) {
                Exception last = null;
                while (true) {
                    try {
                        if (!probe.fetchPublishMessageQueues(topic).isEmpty()) {
                            break;
                        }
                    } catch (Exception e) {
                        last = e;
                    }
                    if (System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("no route for topic " + topic + " after " + timeoutMillis + " ms", last);
                    }
                    Thread.sleep(200);
                }
            }
        } finally {
            probe.shutdown();
        }
    }

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT")).setLevel(ch.qos.logback.classic.Level.WARN);
        LocalRocketMq mq = new LocalRocketMq(args.length > 0 ? Integer.parseInt(args[0]) : 19876,
                args.length > 1 ? Integer.parseInt(args[1]) : 10911, CONSUMER_TOPICS);
        mq.start();
        Runtime.getRuntime().addShutdownHook(new Thread(mq::shutdown));
        mq.waitForRoute(60_000, CONSUMER_TOPICS.toArray(new String[0]));
        System.out.println("LocalRocketMq ready: rocketmq.namesrv.addr=" + mq.getNamesrvAddr() + ", broker 127.0.0.1:" + mq.brokerPort
                + ", store " + mq.dir + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
