/*
 * Builds a Kafka, RocketMQ or RocketMQ 5 consumer model for a local broker and sends each text as
 * an object message with that broker's own producer. It then subscribes by push or pull on a
 * separate daemon thread. The printer processor removes each received text from a shared missing
 * queue, and main checks that queue every 200 ms for up to 60 seconds. The exit status is 0 when
 * all texts arrived, 1 when some did not, and 2 on bad arguments.
 */
package com.ai.aif.msgframe.example;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.kafka.KafkaConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq5.RocketMQ5ConsumerModel;
import com.asiainfo.msgframe.Subscribes;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.topic.TopicValidator;

/**
 * Example application: subscribes a printing processor to the local broker from brokers/run,
 * sends the texts with that broker's own producer and waits until all have arrived.
 * Usage: ConsumerExample kafka|rocketmq|rocketmq5 push|pull TOPIC TEXT...
 */
public final class ConsumerExample {
    public static void main(String[] args) throws Exception {
        List<String> kinds = Arrays.asList("kafka", "rocketmq", "rocketmq5");
        // At least one text is required, besides kind, mode and topic.
        if (args.length < 4 || !kinds.contains(args[0]) || !Arrays.asList("push", "pull").contains(args[1])) {
            System.err.println("usage: ConsumerExample kafka|rocketmq|rocketmq5 push|pull TOPIC TEXT...");
            System.exit(2);
        }
        String kind = args[0];
        String topic = args[2];
        List<String> texts = Arrays.asList(args).subList(3, args.length);
        // A concurrent queue, since the subscriber's processor removes from it while main checks
        // it; duplicate texts stay as separate entries, and each delivery removes one copy.
        ConcurrentLinkedQueue<String> missing = new ConcurrentLinkedQueue<>(texts);

        BrokerModel broker = new BrokerModel();
        broker.setClusterName("DefaultCluster");
        // The Kafka bootstrap address, the RocketMQ name server or the RocketMQ 5 proxy endpoint,
        // in that order.
        broker.setUrl(kind.equals("kafka") ? "127.0.0.1:9092" : kind.equals("rocketmq") ? "127.0.0.1:9876" : "127.0.0.1:8081");
        DestinationInfo destination = new DestinationInfo();
        destination.setSubjectName(topic);
        destination.setRealQueue(topic + "-example");
        destination.setTag("*");
        destination.setQueueType(true);
        Subscribes.Subscribe scribe = new Subscribes.Subscribe();
        scribe.setProcessThreadNums(1);
        scribe.setMaxReconsumeTimes(3);
        // Every message this program sends is an MsgFObjectMessage, so the cast holds for them.
        IConsumerProcessor printer = message -> {
            String text = String.valueOf(((MsgFObjectMessage) message).getMsg());
            System.out.println("received '" + text + "' topic=" + topic + " queue=" + message.getQueueId());
            // Returns false for a text that is no longer missing, such as a repeat delivery; with
            // texts "a a", the first two deliveries of "a" both return true.
            return missing.remove(text);
        };

        ConsumerModel model;
        if (kind.equals("kafka")) {
            model = new KafkaConsumerModel(broker, destination);
            Properties props = new Properties();
            props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getUrl());
            try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(props, new StringSerializer(), new ByteArraySerializer())) {
                for (String text : texts) {
                    // Each send waits for its acknowledgement, so all texts are in the topic
                    // before the subscription starts.
                    producer.send(MessageCovertUtil.transKafkaMessage(topic, message(text))).get();
                }
            }
        } else {
            // The RocketMQ 5 proxy creates no topic, so both RocketMQ kinds create it through the name server.
            DefaultMQProducer producer = new DefaultMQProducer("example-producer");
            producer.setNamesrvAddr("127.0.0.1:9876");
            producer.start();
            // One queue, so all texts of the plain RocketMQ path land in the same queue.
            producer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, topic, 1);
            if (kind.equals("rocketmq")) {
                model = new RocketMQConsumerModel(broker, destination);
                for (String text : texts) {
                    producer.send(MessageCovertUtil.transRocketMQMessage(destination, message(text)));
                }
            } else {
                // On this path the name-server producer only created the topic; the texts go
                // through the proxy producer.
                model = new RocketMQ5ConsumerModel(broker, destination);
                ClientServiceProvider provider = ClientServiceProvider.loadService();
                try (Producer producer5 = provider.newProducerBuilder()
                        .setClientConfiguration(ClientConfiguration.newBuilder().setEndpoints(broker.getUrl()).build()).build()) {
                    for (String text : texts) {
                        producer5.send(provider.newMessageBuilder().setTopic(topic).setMessageGroup(topic).addProperty("queueId", "0")
                                .setBody(MessageCovertUtil.createMsgSerialize().serialize(message(text))).build());
                    }
                }
            }
            producer.shutdown();
        }

        // RocketMQ 5's subscribe methods keep their thread, so they run on one of their own.
        Thread subscriber = new Thread(() -> {
            if (args[1].equals("push")) {
                // The same scribe settings, one processing thread and up to 3 reconsumes, apply in
                // both modes.
                model.pushSubscribe("*", scribe, new IConsumerProcessor[] {printer});
            } else {
                model.pullSubscribe("*", scribe, new IConsumerProcessor[] {printer});
            }
        });
        subscriber.setDaemon(true);
        subscriber.start();
        for (long deadline = System.currentTimeMillis() + 60000; !missing.isEmpty() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(200);
        }
        if (!kind.equals("rocketmq5")) {
            // Skipped for RocketMQ 5, whose unsubscribe throws MsgFrameClientException, as its
            // test expects; System.exit below ends the subscriber thread either way.
            model.unsubscribe(topic, "*");
        }
        if (!missing.isEmpty()) {
            System.err.println("did not arrive: " + missing);
        }
        System.exit(missing.isEmpty() ? 0 : 1);
    }

    private static MsgFMessage message(String text) {
        MsgFObjectMessage message = new MsgFObjectMessage();
        message.setMsg(text);
        return message;
    }
}
