/*
 * Process-wide registry of Kafka consumers, one per model unique key, created lazily under a lock
 * on the map. New consumers read string keys and byte-array values and start from the earliest
 * offset when their group has none committed; clearConnResources wakes every registered consumer
 * and empties the map, leaving each close to the thread that polls it.
 */
package com.ai.aif.msgframe.consumer.mq.kafka.api;

import com.ai.aif.msgframe.consumer.mq.kafka.KafkaConsumerModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaResources {
    private static final Logger log = LoggerFactory.getLogger(KafkaResources.class);

    private volatile Map<String, KafkaConsumer<String, byte[]>> CONSUMER_MAP = new HashMap<>();

    public static final KafkaResources getInstance() {
        // The holder class is loaded on first call, so the single instance is built lazily and
        // thread-safely by class initialization.
        return LazyHolder.INSTANCE;
    }

    /**
     * One consumer per model's unique key, with the model's real queue as group id.
     */
    public KafkaConsumer<String, byte[]> getConsumer(KafkaConsumerModel model) {
        String key = model.generationUniqueKey();
        // Locking the map makes lookup and insert one step, so two models whose
        // generationUniqueKey returns the same string always share one consumer.
        synchronized (CONSUMER_MAP) {
            KafkaConsumer<String, byte[]> consumer = CONSUMER_MAP.get(key);
            if (null == consumer) {
                Properties props = new Properties();
                props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, model.getUrl());
                props.put(ConsumerConfig.GROUP_ID_CONFIG, model.getRealQueue());
                props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
                props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
                props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
                consumer = new KafkaConsumer<>(props);
                log.info("创建KafkaConsumer  :" + key + ", group.id=" + model.getRealQueue());
                CONSUMER_MAP.put(key, consumer);
            }
            return consumer;
        }
    }

    /**
     * Wakes every consumer's polling thread, which then closes it, and forgets them all.
     */
    public boolean clearConnResources() {
        synchronized (CONSUMER_MAP) {
            for (KafkaConsumer<String, byte[]> consumer : CONSUMER_MAP.values()) {
                // wakeup is the KafkaConsumer method meant to be called from another thread; it
                // makes the current or next poll throw WakeupException.
                consumer.wakeup();
            }
            // Later getConsumer calls build fresh consumers for the same keys.
            CONSUMER_MAP.clear();
        }
        return true;
    }

    //静态内部类实现单例模式
    private static class LazyHolder {
        private static final KafkaResources INSTANCE = new KafkaResources();
    }
}
