/*
 * Runs RocketMQConsumerModel against a live name server and broker. setUp gives each test a fresh
 * topic and its own producer, and tearDown unsubscribes and shuts the producer down. Messages are
 * mostly sent before subscribing, all to the first queue, and the processors record into the
 * shared Recorder.RECEIVED queue, which the tests drain through receive. The cases cover
 * redelivery of refused and throwing messages, ordered delivery, pull subscription by class name,
 * unsubscribe, and the cached admin producer.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.Recorder;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Needs the RocketMQ name server and broker from brokers/run on 127.0.0.1:9876; runs only under brokers/run, which sets BROKERS_UP=1. */
@EnabledIfEnvironmentVariable(named = "BROKERS_UP", matches = "1")
class RocketMQConsumerModelTest {

    /**
     * Records each delivery and returns FALSE; the concurrent push test counts on this result to
     * cause redelivery.
     */
    public static class Refuser implements IConsumerProcessor {
        @Override
        public Object process(MsgFMessage message) {
            Recorder.RECEIVED.add(message);
            return Boolean.FALSE;
        }
    }

    /** Throws the first time it meets a message. */
    public static class Flaky implements IConsumerProcessor {
        /**
         * Static and shared by both runs of the parameterized test; ids differ per message, so
         * each message's first delivery still throws.
         */
        static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

        @Override
        public Object process(MsgFMessage message) {
            Recorder.RECEIVED.add(message);
            if (FAILED.add(message.getMsgId())) {
                throw new IllegalStateException("first delivery fails");
            }
            return true;
        }
    }

    /**
     * Initialized per test instance, so under JUnit's default per-method lifecycle every test gets
     * a new topic and producer group.
     */
    private final String topic = "rmq-orders-" + System.nanoTime();
    private DefaultMQProducer producer;
    private RocketMQConsumerModel model;

    @BeforeEach
    void setUp() throws Exception {
        producer = new DefaultMQProducer("producer-" + topic);
        producer.setNamesrvAddr("127.0.0.1:9876");
        producer.start();
        BrokerModel broker = new BrokerModel();
        broker.setUrl("127.0.0.1:9876");
        broker.setClusterName("DefaultCluster");
        DestinationInfo destination = new DestinationInfo();
        destination.setSubjectName(topic);
        destination.setQueueType(true);
        model = new RocketMQConsumerModel(broker, destination);
        // Each test starts with an empty shared queue.
        Recorder.RECEIVED.clear();
    }

    @AfterEach
    void tearDown() throws Exception {
        model.unsubscribe(topic, "*");
        producer.shutdown();
    }

    private List<String> send(int count) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MsgFMessage message = new MsgFMessage();
            // Only the first message is an MsgFObjectMessage, with body "object 0", which the pull
            // test checks after conversion.
            if (i == 0) {
                message = new MsgFObjectMessage();
                ((MsgFObjectMessage) message).setMsg("object " + i);
            }
            message.setReconsumePeriodLevel("1");
            ids.add(message.getMsgId());
            // The selector returns the first queue every time, so all messages of a test share one
            // queue and the orderly test can expect send order.
            producer.send(MessageCovertUtil.transRocketMQMessage(model.getDestinationInfo(), message),
                    (mqs, msg, arg) -> mqs.get(0), null);
        }
        return ids;
    }

    private List<String> receive(int count) throws InterruptedException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MsgFMessage message = Recorder.RECEIVED.poll(90, TimeUnit.SECONDS);
            // A timeout adds null instead of throwing, so a missing delivery shows up as a list
            // mismatch in the assertion message.
            ids.add(message == null ? null : message.getMsgId());
        }
        return ids;
    }

    @Test
    void concurrentPushRedeliversARefusedMessageUpToMaxReconsumeTimes() throws Exception {
        Subscribes.Subscribe scribe = new Subscribes.Subscribe();
        scribe.setMaxReconsumeTimes(2);
        List<String> sent = send(2);
        model.pushSubscribe("*", scribe, new IConsumerProcessor[] {new Refuser()});
        List<String> received = receive(6);
        for (String id : sent) {
            // With maxReconsumeTimes 2, each refused message arrives 3 times (a first delivery and
            // two redeliveries), so 2 messages make the 6 awaited records; the 5-second poll after
            // this checks that no fourth delivery follows.
            assertEquals(3, received.stream().filter(id::equals).count(), received.toString());
        }
        assertNull(Recorder.RECEIVED.poll(5, TimeUnit.SECONDS));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void pushDeliversAgainAMessageWhoseProcessingThrew(boolean order) throws Exception {
        // Runs once with order false and once with true, so redelivery after Flaky throws must
        // work under both settings.
        model.getDestinationInfo().getModel().getCfg().setOrder(order);
        List<String> sent = send(1);
        model.pushSubscribe("*", null, new String[] {Flaky.class.getName()});
        assertEquals(Arrays.asList(sent.get(0), sent.get(0)), receive(2));
    }

    @Test
    void orderlyPushDeliversOneQueueInOrder() throws Exception {
        model.getDestinationInfo().getModel().getCfg().setOrder(true);
        List<String> sent = send(5);
        model.pushSubscribe("*", null, new IConsumerProcessor[] {new Recorder()});
        assertEquals(sent, receive(5));
    }

    @Test
    void pullSubscribeCreatesTheTopicAndDelivers() throws Exception {
        Subscribes.Subscribe scribe = new Subscribes.Subscribe();
        scribe.setProcessThreadNums(2);
        List<String> sent = send(2);
        model.pullSubscribe("*", scribe, new String[] {Recorder.class.getName()});
        MsgFMessage first = Recorder.RECEIVED.poll(90, TimeUnit.SECONDS);
        // The object payload and the topic header survive conversion; the test expects the first
        // sent message first, since both messages went to the same queue.
        assertEquals("object 0", ((MsgFObjectMessage) first).getMsg());
        assertEquals(topic, first.getHeaderMap().get("topic"));
        assertEquals(sent.subList(1, 2), receive(1));
        List<MessageQueue> queues = producer.fetchPublishMessageQueues(topic);
        // Expects one consumer entry on the broker model for each publish queue of the topic.
        assertEquals(model.getBroker().getConsumers().size(), queues.size());
    }

    @Test
    void unsubscribeStopsDelivery() throws Exception {
        List<String> sent = send(1);
        model.pushSubscribe("*", null, new IConsumerProcessor[] {new Recorder()});
        assertEquals(sent, receive(1));
        model.unsubscribe(topic, "*");
        send(1);
        // Five seconds without a record are taken as proof that unsubscribe stopped delivery.
        assertNull(Recorder.RECEIVED.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void receiveMQAdminIsOneStartedProducerPerModel() throws Exception {
        MQAdmin admin = RocketMQResources.getInstance().getReceiveMQAdmin(model);
        // Two calls for the same model must return the same instance, and that instance must
        // already be started.
        assertSame(admin, RocketMQResources.getInstance().getReceiveMQAdmin(model));
        assertEquals(ServiceState.RUNNING, ((DefaultMQProducer) admin).getDefaultMQProducerImpl().getServiceState());
        ((DefaultMQProducer) admin).shutdown();
    }
}
