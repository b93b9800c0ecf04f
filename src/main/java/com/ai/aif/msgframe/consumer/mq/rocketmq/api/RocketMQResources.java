/*
 * Keeps one process-wide registry of RocketMQ 4.x client objects (receive producers, push
 * consumers and pull schedule services), each held in its own map under a string key built from
 * the consumer model. Every getter or starter checks its map, then checks again while holding that
 * map's lock, so one key gets at most one client even under concurrent calls. Push and pull
 * starters register the new object first and then run the caller's callback, still under the lock,
 * to subscribe and start it. clearConnResources shuts all three kinds down and empties the maps,
 * and stopConsumer unsubscribes a topic on an existing push consumer.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQPullConsumerScheduleService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.RPCHook;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQResources {
    private static final Logger log = LoggerFactory.getLogger(RocketMQResources.class);

    /**
     * Pull services keyed by consumer group key; volatile covers only the field reference, while
     * the ConcurrentHashMap handles concurrent access to entries.
     */
    private volatile Map<String, PullConsumerScheduleService> PULL_CONSUMER_MAP = new ConcurrentHashMap<>();

    private volatile Map<String, DefaultMQPushConsumer> PUSH_CONSUMER_MAP = new ConcurrentHashMap<>();

    private volatile Map<String, MQAdmin> RECEIVE_MQADMIN_MAP = new ConcurrentHashMap<>();

    public static final RocketMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The key is the model's unique key plus "_receive" and also serves as the producer group
     * name. An ACL hook is attached only when user and password are both non-blank and neither
     * equals "admin" (ignoring case); otherwise a plain producer is built.
     */
    public MQAdmin getReceiveMQAdmin(RocketMQConsumerModel model) throws MQClientException {
        String key = model.generationUniqueKey() + "_receive";

        // Unsynchronized check keeps the common case lock-free; the recheck under the lock stops
        // two threads from starting two producers for the same key.
        if (!RECEIVE_MQADMIN_MAP.containsKey(key)) {
            synchronized (RECEIVE_MQADMIN_MAP) {
                if (!RECEIVE_MQADMIN_MAP.containsKey(key)) {
                    DefaultMQProducer producer;
                    if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword()) && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())) {
                        producer =
                                new DefaultMQProducer(key, this.getAclRPCHook(model.getUser(), model.getPassword()));
                    } else {
                        producer = new DefaultMQProducer(key);
                    }

                    producer.setNamesrvAddr(model.getUrl());
                    log.info("创建receive DefaultMQProducer  :" + producer.getProducerGroup());
                    // Started before it is stored, so the map only holds started producers; if
                    // start throws, nothing is stored and the next call tries again.
                    producer.start();
                    RECEIVE_MQADMIN_MAP.put(key, producer);
                }
            }
        }
        return RECEIVE_MQADMIN_MAP.get(key);
    }

    public void startPushConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<DefaultMQPushConsumer> callBack) {
        // Key format, e.g. subject "order", tags "*", cluster "c1" gives
        // "CONSUMER_ORDER_ALL_C1_GROUP"; it is also the consumer group and instance name.
        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        if (!PUSH_CONSUMER_MAP.containsKey(key)) {
            synchronized (PUSH_CONSUMER_MAP) {
                if (!PUSH_CONSUMER_MAP.containsKey(key)) {
                    DefaultMQPushConsumer consumer;
                    if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword()) && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())) {
                        // The ACL constructor also takes an explicit queue allocation strategy,
                        // here averaging queues across the group's consumers.
                        consumer = new DefaultMQPushConsumer(key, this.getAclRPCHook(model.getUser(), model.getPassword()), new AllocateMessageQueueAveragely());
                    } else {
                        consumer = new DefaultMQPushConsumer(key);
                    }
                    consumer.setInstanceName(key);
                    // Applies when the group has no stored offset: start after the messages
                    // already in the queue.
                    consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
                    consumer.setNamesrvAddr(model.getUrl());
                    // Queue type gives clustering, where each message goes to one consumer of the
                    // group; otherwise broadcasting delivers every message to every consumer.
                    consumer.setMessageModel(model.isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
                    log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
                    // Stored before the callback runs, and the callback runs while the lock is
                    // held: other start calls wait until it returns, and if it throws, the
                    // consumer stays registered and is not created again.
                    PUSH_CONSUMER_MAP.put(key, consumer);
                    callBack.startSubscribe(consumer);
                }
            }
        }
    }

    public void startPullConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<RocketMQPullConsumerScheduleService> callBack) {
        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        if (!PULL_CONSUMER_MAP.containsKey(key)) {
            synchronized (PULL_CONSUMER_MAP) {
                if (!PULL_CONSUMER_MAP.containsKey(key)) {
                    // The same key is used as the pull service's group name.
                    RocketMQPullConsumerScheduleService consumer = new RocketMQPullConsumerScheduleService(key, model, tags, model.getScribe());
                    log.info("创建DefaultMQPullConsumer  :" + consumer.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup());
                    PULL_CONSUMER_MAP.put(key, consumer);
                    callBack.startSubscribe(consumer);
                }
            }
        }
    }


    /**
     * A consumer that fails to shut down is logged and skipped, so the others are still stopped
     * and the maps are still cleared. The receive producers are shut down too.
     */
    public boolean clearConnResources() throws MsgFrameClientException {
        // Only RocketMQPullConsumerScheduleService entries are shut down; any other kind is just
        // dropped by the clear below.
        for (PullConsumerScheduleService consumer : PULL_CONSUMER_MAP.values()) {
            try {
                if (consumer instanceof RocketMQPullConsumerScheduleService) {
                    ((RocketMQPullConsumerScheduleService) consumer).getScheduleService().shutdown();
                }
            } catch (Exception e) {
                log.error("消费者" + consumer.getSubjectName() + "_" + consumer.getUrl() + "停止失败", e);
            }
        }
        PULL_CONSUMER_MAP.clear();

        for (DefaultMQPushConsumer consumer : PUSH_CONSUMER_MAP.values()) {
            try {
                consumer.shutdown();
            } catch (Exception e) {
                log.error("消费者" + consumer.getConsumerGroup() + "_" + consumer.getNamesrvAddr() + "停止失败", e);
            }
        }
        PUSH_CONSUMER_MAP.clear();

        // Every entry is a DefaultMQProducer, since getReceiveMQAdmin stores nothing else. An
        // exception here leaves the method without clearing this map.
        for (MQAdmin producer : RECEIVE_MQADMIN_MAP.values()) {
            ((DefaultMQProducer) producer).shutdown();
        }
        RECEIVE_MQADMIN_MAP.clear();
        // Returns true whenever the method completes.
        return true;
    }

    /**
     * Rebuilds the push key from subject, tags and cluster; topicName is only the topic to drop.
     * Pull services are not affected, and the push consumer stays registered and running.
     */
    public void stopConsumer(RocketMQConsumerModel model, String topicName, String tags) {

        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";

        if (PUSH_CONSUMER_MAP.containsKey(key)){
            DefaultMQPushConsumer consumer = PUSH_CONSUMER_MAP.get(key);
            consumer.unsubscribe(topicName);
        }
    }

    /**
     * The hook signs outgoing requests with the access key and secret key.
     */
    private RPCHook getAclRPCHook(final String accessKey, final String secretKey) {
        return new AclClientRPCHook(new SessionCredentials(accessKey, secretKey));
    }

    //静态内部类实现单例模式
    private static class LazyHolder {
        /**
         * The JVM creates the instance on the first getInstance call, and class initialization
         * guarantees it is created once.
         */
        private static final RocketMQResources INSTANCE = new RocketMQResources();
    }

}
