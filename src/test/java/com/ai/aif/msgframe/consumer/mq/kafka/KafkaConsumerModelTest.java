/*
 * Checks against a live Kafka broker that KafkaConsumerModel delivers messages to a push
 * subscription in send order and stops delivering after unsubscribe. It then checks that a later
 * pull subscription by class name first delivers the message sent while unsubscribed, then a new
 * one. Every processor writes to the static Recorder.RECEIVED queue, so the test clears it first
 * and reads every result from it.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.Recorder;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** Needs the Kafka broker from brokers/run on 127.0.0.1:9092; runs only under brokers/run, which sets BROKERS_UP=1. */
@EnabledIfEnvironmentVariable(named = "BROKERS_UP", matches = "1")
class KafkaConsumerModelTest {

    @Test
    void pushAndPullSubscribeDeliverInOrderAndUnsubscribeStopsDelivery() throws Exception {
        Recorder.RECEIVED.clear();
        // The nanoTime suffix gives each run a new topic, so messages left over from earlier runs
        // cannot be received.
        String topic = "kafka-orders-" + System.nanoTime();
        BrokerModel broker = new BrokerModel();
        broker.setUrl("127.0.0.1:9092");
        DestinationInfo destination = new DestinationInfo();
        destination.setSubjectName(topic);
        destination.setRealQueue("group-*");
        KafkaConsumerModel model = new KafkaConsumerModel(broker, destination);

        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:9092");
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props, new StringSerializer(), new ByteArraySerializer())) {
            model.pushSubscribe("*", null, new IConsumerProcessor[] {new Recorder()});
            String[] sent = send(producer, topic, 3);
            for (String id : sent) {
                // poll returns null after 60 seconds, so a lost message fails here as a
                // NullPointerException rather than as an assertion.
                assertEquals(id, Recorder.RECEIVED.poll(60, TimeUnit.SECONDS).getMsgId());
            }

            model.unsubscribe(topic, "*");
            String[] whileAway = send(producer, topic, 1);
            // Three quiet seconds count as no delivery after unsubscribe; a later arrival would be
            // taken by the next poll and fail the id comparison there.
            assertNull(Recorder.RECEIVED.poll(3, TimeUnit.SECONDS));

            model.pullSubscribe("*", null, new String[] {Recorder.class.getName()});
            // The message sent while unsubscribed must arrive first, ahead of the one sent after
            // subscribing again.
            assertEquals(whileAway[0], Recorder.RECEIVED.poll(60, TimeUnit.SECONDS).getMsgId());
            assertEquals(send(producer, topic, 1)[0], Recorder.RECEIVED.poll(60, TimeUnit.SECONDS).getMsgId());
        } finally {
            // Ends the subscription even when an assertion has failed.
            model.unsubscribe(topic, "*");
        }
    }

    private static String[] send(KafkaProducer<String, byte[]> producer, String topic, int count) throws Exception {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            MsgFMessage message = new MsgFMessage();
            ids[i] = message.getMsgId();
            // get() blocks until the broker acknowledges each record, so the records are written
            // in the order of the returned ids.
            producer.send(MessageCovertUtil.transKafkaMessage(topic, message)).get();
        }
        return ids;
    }
}
