/*
 * Holds this process's RocketMQ 5 consumer resources in a lazily created singleton. Pull consumers
 * are created once per derived group key, under a lock on the pull map, and then handed to a
 * subscribe callback. Push consumers get a builder set up with endpoints, optional credentials and
 * a tag filter. The caller registers each built push consumer through addPushConcumerMap, and the
 * endpoint of each push group is kept in a separate map for shutdown logging. clearConnResources
 * closes the registered consumers, logs each failure and carries on, then empties all three maps.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq5.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rocketmq5.RocketMQ5ConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq5.RocketMQ5PullConsumerScheduleService;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientConfigurationBuilder;
import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.StaticSessionCredentialsProvider;
import org.apache.rocketmq.client.apis.consumer.FilterExpression;
import org.apache.rocketmq.client.apis.consumer.FilterExpressionType;
import org.apache.rocketmq.client.apis.consumer.PushConsumer;
import org.apache.rocketmq.client.apis.consumer.PushConsumerBuilder;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQ5Resources {
    private static final Logger log = LoggerFactory.getLogger(RocketMQ5Resources.class);
    private volatile Map<String, PullConsumerScheduleService> PULL_CONSUMER_MAP = new ConcurrentHashMap<String, PullConsumerScheduleService>();
    /**
     * Maps each push group key to its endpoints string. It is filled whenever a builder is made,
     * even if that consumer is never registered.
     */
    private volatile Map<String, String> PUSH_CONSUMER_URL_MAP = new ConcurrentHashMap<>();
    private volatile Map<String, PushConsumer> PUSH_CONSUMER_MAP = new ConcurrentHashMap<>();

    /**
     * The JVM initialises this holder class only on the first getInstance call, so one instance is
     * created without explicit locking.
     */
    private static class LazyHolder {
        private static final RocketMQ5Resources INSTANCE = new RocketMQ5Resources();
    }

    public static final RocketMQ5Resources getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * A ClientException from building the consumer is printed and not rethrown, so the caller
     * cannot tell that the subscription failed.
     */
    public void startPushConsumer(RocketMQ5ConsumerModel model, String tags,
                                  ISubscribeCallBack<PushConsumerBuilder> callBack) {
        try {
            PushConsumerBuilder consumerBuilder = getPushConsumerBuilder(model, tags);
            callBack.startSubscribe(consumerBuilder);
        } catch (ClientException e) {
            e.printStackTrace();
        }
    }

    public void startPullConsumer(RocketMQ5ConsumerModel model, String tags, ISubscribeCallBack<RocketMQ5PullConsumerScheduleService> callBack) {
        // For subject "order", tags "*" and cluster "c1", the key is
        // "CONSUMER_ORDER_ALL_C1_GROUP". getPushConsumerBuilder derives its group name the same
        // way.
        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_"
                + model.getClusterName().toUpperCase() + "_GROUP";
        RocketMQ5PullConsumerScheduleService consumer = null;
        // The unlocked check is the fast path, and the recheck under the lock stops two threads
        // from creating the same key twice. When the key already exists, consumer stays null and
        // the callback is skipped.
        if (!PULL_CONSUMER_MAP.containsKey(key)) {
            synchronized (PULL_CONSUMER_MAP) {
                if (!PULL_CONSUMER_MAP.containsKey(key)) {
                    consumer = new RocketMQ5PullConsumerScheduleService(key, model, tags, model.getScribe());
                    log.info("创建DefaultMQPullConsumer  :" + consumer.getSimpleConsumer().getConsumerGroup());
                    // Registered before the callback, whose start() does not return, so that
                    // clearConnResources closes it.
                    PULL_CONSUMER_MAP.put(key, consumer);
                }
            }
        }
        // Outside the lock, so that other pull consumers can start meanwhile.
        if (null != consumer) {
            callBack.startSubscribe(consumer);
        }
    }


    public boolean clearConnResources() throws MsgFrameClientException {
        // Only RocketMQ5PullConsumerScheduleService entries are closed; entries of any other type
        // are just dropped by the clear below.
        for (PullConsumerScheduleService consumer : PULL_CONSUMER_MAP.values()) {
            try {
                if (consumer instanceof RocketMQ5PullConsumerScheduleService) {
                    ((RocketMQ5PullConsumerScheduleService) consumer).getSimpleConsumer().close();
                }
            } catch (Exception e) {
                log.error("消费者" + consumer.getSubjectName() + "_" + consumer.getUrl() + "停止失败", e);
            }
        }
        PULL_CONSUMER_MAP.clear();
        for (Map.Entry<String, PushConsumer> entry : PUSH_CONSUMER_MAP.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                // The endpoint lookup gives null when the consumer was registered under a key that
                // getPushConsumerBuilder never produced.
                log.error("消费者" + entry.getValue().getConsumerGroup() + "_" + PUSH_CONSUMER_URL_MAP.get(entry.getKey()) + "停止失败", e);
            }
        }
        PUSH_CONSUMER_MAP.clear();
        PUSH_CONSUMER_URL_MAP.clear();
        return true;
    }

    /**
     * The shutdown log finds an endpoint only when this key equals the group key derived in
     * getPushConsumerBuilder.
     */
    public void addPushConcumerMap(String key, PushConsumer pushConsumer) {
        PUSH_CONSUMER_MAP.put(key, pushConsumer);
    }

    public PushConsumer getPushConcumerMap(String key) {
        return PUSH_CONSUMER_MAP.get(key);
    }

    private PushConsumerBuilder getPushConsumerBuilder(RocketMQ5ConsumerModel model, String tags) throws ClientException {
        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_"
                + model.getClusterName().toUpperCase() + "_GROUP";
        ClientServiceProvider provider = ClientServiceProvider.loadService();

        StaticSessionCredentialsProvider staticCredentialsProvider = null;
        // Credentials are set only when user and password are both non-blank and neither equals
        // "admin", ignoring case. Otherwise the client configuration has no credential provider.
        if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword())
                && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())){
             staticCredentialsProvider =
                    new StaticSessionCredentialsProvider(model.getUser(), model.getPassword());
        }
        ClientConfigurationBuilder clientBuilder = ClientConfiguration.newBuilder()
                .setEndpoints(model.getUrl());
        if (staticCredentialsProvider != null) {
            clientBuilder.setCredentialProvider(staticCredentialsProvider);
        }
        ClientConfiguration clientConfiguration = clientBuilder.build();
        // The filter comes from model.getTag(). The tags argument only shapes the group key.
        FilterExpression filterExpression = new FilterExpression(model.getTag(), FilterExpressionType.TAG);
        PushConsumerBuilder consumerBuilder = provider.newPushConsumerBuilder()
                .setClientConfiguration(clientConfiguration)
                .setConsumerGroup(key)
                .setSubscriptionExpressions(Collections.singletonMap(model.getSubject(), filterExpression));
        // The endpoint is recorded when the builder is made, before any consumer is built from it.
        PUSH_CONSUMER_URL_MAP.put(key, clientConfiguration.getEndpoints());
        return consumerBuilder;
    }
}
