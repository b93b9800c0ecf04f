/*
 * Runs RocketMQ5ConsumerModel against a live RocketMQ proxy. All tests share a proxy producer and
 * a name-server admin producer, which stopProducer closes together with the consumer resources.
 * Each test picks a new topic, creates it and sends through send, starts the blocking subscribe
 * calls on daemon threads, then reads the shared Recorder.RECEIVED queue through receive. receive
 * also demands a quiet period, so duplicates fail. The cases cover push and pull, by processor
 * instance and by class name, and an unsubscribe that throws, with clearConnResources ending
 * delivery.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.Recorder;
import com.ai.aif.msgframe.consumer.mq.rocketmq5.api.RocketMQ5Resources;
import com.asiainfo.msgframe.Subscribes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.message.MessageBuilder;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** Needs the RocketMQ proxy from brokers/run on 127.0.0.1:8081; runs only under brokers/run, which sets BROKERS_UP=1. */
@EnabledIfEnvironmentVariable(named = "BROKERS_UP", matches = "1")
class RocketMQ5ConsumerModelTest {
    static final ClientServiceProvider PROVIDER = ClientServiceProvider.loadService();
    static Producer producer;
    /** The proxy creates no topic, so the tests create theirs through the name server. */
    static DefaultMQProducer admin;

    @BeforeAll
    static void startProducer() throws Exception {
        admin = new DefaultMQProducer("rmq5-test-admin");
        admin.setNamesrvAddr("127.0.0.1:9876");
        admin.start();
        producer = PROVIDER.newProducerBuilder()
                .setClientConfiguration(ClientConfiguration.newBuilder().setEndpoints("127.0.0.1:8081").build()).build();
    }

    @AfterAll
    static void stopProducer() throws Exception {
        producer.close();
        admin.shutdown();
        // Closes the consumers the tests started; the model's unsubscribe throws, as the last test
        // shows, so this is how they end.
        RocketMQ5Resources.getInstance().clearConnResources();
    }

    static RocketMQ5ConsumerModel model(String topic) {
        BrokerModel broker = new BrokerModel();
        broker.setUrl("127.0.0.1:8081");
        broker.setClusterName("DefaultCluster");
        DestinationInfo destination = new DestinationInfo();
        destination.setSubjectName(topic);
        destination.setTag("*");
        return new RocketMQ5ConsumerModel(broker, destination);
    }

    static List<String> send(String topic, int count) throws Exception {
        // Called on every send, each time asking for 2 queues of the topic before any message goes
        // out.
        admin.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, topic, 2);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MsgFMessage message = new MsgFMessage();
            ids.add(message.getMsgId());
            MessageBuilder builder = PROVIDER.newMessageBuilder().setTopic(topic).setBody(MessageCovertUtil.createMsgSerialize().serialize(message));
            // The first is a normal message, with no message group and no queueId.
            producer.send((i == 0 ? builder : builder.setMessageGroup("group-1").addProperty("queueId", "0")).build());
        }
        return ids;
    }

    /** The subscribe methods keep their thread, so each runs on a thread of its own. */
    static void inBackground(Runnable subscribe) {
        Thread thread = new Thread(subscribe);
        // Daemon, so a subscribe call that never returns does not keep the test JVM alive after
        // the run.
        thread.setDaemon(true);
        thread.start();
    }

    static HashSet<String> receive(int count, int quietSeconds) throws InterruptedException {
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            MsgFMessage message = Recorder.RECEIVED.poll(60, TimeUnit.SECONDS);
            // A timeout adds null to the set, which then cannot equal the sent ids.
            ids.add(message == null ? null : message.getMsgId());
        }
        // After the expected count, any further record within quietSeconds fails the test, which
        // catches a second delivery of an already received message.
        assertNull(Recorder.RECEIVED.poll(quietSeconds, TimeUnit.SECONDS));
        return ids;
    }

    @Test
    void pushSubscribeWithProcessorsAndWithClassNamesDeliversEachMessageOnce() throws Exception {
        String topic = "rmq5-push-" + System.nanoTime();
        String other = topic + "-names";
        List<String> sent = send(topic, 2);
        sent.addAll(send(other, 2));
        inBackground(() -> model(topic).pushSubscribe("*", null, new IConsumerProcessor[] {new Recorder()}));
        inBackground(() -> model(other).pushSubscribe("*", null, new String[] {Recorder.class.getName()}));
        // A duplicate among the 4 polled records would shrink the set to 3 and fail this equality,
        // and a later one fails the quiet check, so each id must arrive exactly once.
        assertEquals(new HashSet<>(sent), receive(4, 5));
    }

    @Test
    void pullSubscribeWithProcessorsAndWithClassNamesProcessesAndAcksSoNothingIsDeliveredAgain() throws Exception {
        String topic = "rmq5-pull-" + System.nanoTime();
        String other = topic + "-names";
        List<String> sent = send(topic, 2);
        sent.addAll(send(other, 2));
        Subscribes.Subscribe scribe = new Subscribes.Subscribe();
        inBackground(() -> model(topic).pullSubscribe("*", scribe, new IConsumerProcessor[] {new Recorder()}));
        inBackground(() -> model(other).pullSubscribe("*", scribe, new String[] {Recorder.class.getName()}));
        // The first record is taken alone to check its topic header, which may name either topic
        // because both pull on their own threads.
        MsgFMessage first = Recorder.RECEIVED.poll(60, TimeUnit.SECONDS);
        assertTrue(Arrays.asList(topic, other).contains(first.getHeaderMap().get("topic")));
        // The longer 20-second quiet period is what backs the claim that processed messages are
        // acked and not delivered again.
        HashSet<String> received = receive(3, 20);
        received.add(first.getMsgId());
        assertEquals(new HashSet<>(sent), received);
    }

    @Test
    void unsubscribeRefusesAndClearConnResourcesClosesTheConsumers() throws Exception {
        String topic = "rmq5-clear-" + System.nanoTime();
        RocketMQ5ConsumerModel model = model(topic);
        List<String> sent = send(topic, 1);
        inBackground(() -> model.pushSubscribe("*", null, new IConsumerProcessor[] {new Recorder()}));
        assertEquals(new HashSet<>(sent), receive(1, 1));
        // Unsubscribe is expected to throw MsgFrameClientException for this model, so stopping
        // goes through clearConnResources instead.
        assertThrows(MsgFrameClientException.class, () -> model.unsubscribe(topic, "*"));
        RocketMQ5Resources.getInstance().clearConnResources();
        send(topic, 1);
        // The message sent after clearing must not arrive within 5 seconds.
        assertNull(Recorder.RECEIVED.poll(5, TimeUnit.SECONDS));
    }
}
