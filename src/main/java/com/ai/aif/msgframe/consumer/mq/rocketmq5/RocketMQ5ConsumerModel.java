/*
 * Connects a broker/destination pair to the RocketMQ 5 client, in pull or push mode, each in two
 * overloads: one hands messages to subclass names, the other to IConsumerProcessor instances. Pull
 * subscriptions ask the shared RocketMQ5Resources for a pull service, then configure and start it
 * inside the callback. Push subscriptions receive a PushConsumerBuilder, attach a listener that
 * converts each MessageView and passes it to processMsg, build the consumer and register it under
 * the group key. Each subscribe call stores the given Subscribe before calling into the resources.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq5;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.rocketmq5.api.RocketMQ5Resources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.consumer.ConsumeResult;
import org.apache.rocketmq.client.apis.consumer.PushConsumer;
import org.apache.rocketmq.client.apis.consumer.PushConsumerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQ5ConsumerModel extends AConsumerProviderModel implements ConsumerModel {
    private static final Logger log = LoggerFactory.getLogger(RocketMQ5ConsumerModel.class);

    private static final RocketMQ5Resources RESOURCES = RocketMQ5Resources.getInstance();

    /**
     * Set by every subscribe call or setScribe; it must be set before getProcessThreadNums is
     * called, which dereferences it.
     */
    private Subscribes.Subscribe scribe;

    public RocketMQ5ConsumerModel(BrokerModel brokerModel, DestinationInfo destinationInfo) {
        super(brokerModel, destinationInfo);
    }

    @Override
    public String generationUniqueKey() {
        // Subject plus the hash code of the broker URL, e.g. "order_" followed by that integer.
        return getSubject() + "_" + getUrl().hashCode();
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final String[] subclass) {
        this.scribe = scribe;
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQ5PullConsumerScheduleService>() {
            @Override
            public void startSubscribe(RocketMQ5PullConsumerScheduleService pullService) {
                // The subclass names must be set before start. start loops forever on the current
                // thread, so this callback does not return on its own.
                pullService.setSubclass(subclass);
                pullService.start();
            }
        });
    }

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, final String[] subclass) {
        // Same key format as the resources use, "CONSUMER_<SUBJECT>_<TAGS with * as
        // ALL>_<CLUSTER>_GROUP"; it is used to look up and register the built push consumer.
        String key = "CONSUMER_" + getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + getClusterName().toUpperCase() + "_GROUP";
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags, new ISubscribeCallBack<PushConsumerBuilder>() {
            @Override
            public void startSubscribe(PushConsumerBuilder consumerBuilder) {
                PushConsumer pushConsumer = null;
                try {
                    // A consumer is built only when none is registered under this key; otherwise
                    // the existing one is kept and the callback just goes on to block.
                    if (RESOURCES.getPushConcumerMap(key) == null) {
                        pushConsumer = consumerBuilder
                                .setMessageListener(messageView -> {
                                    log.info("Consume message={}", messageView);
                                    //将消息同步返回给高层级的调用者
                                    try {
                                        MsgFMessage message = MessageCovertUtil.transRocketMQMessage(messageView);

                                        // Normal (not FIFO) messages have no message group.
                                        RocketMQ5ConsumerModel.this.processMsg(message, messageView.getBornHost(),
                                                messageView.getMessageGroup().orElse(null), subclass);
                                    } catch (MsgFrameClientException e) {
                                        e.printStackTrace();
                                    }
                                    // SUCCESS is returned even when conversion or processing
                                    // threw, so such a message is not redelivered.
                                    return ConsumeResult.SUCCESS;
                                })
                                .build();

                        // Registered only after build succeeds; if build throws ClientException,
                        // nothing is stored and a later call can try again.
                        RESOURCES.addPushConcumerMap(key, pushConsumer);
                        log.info("创建DefaultMQPushConsumer  :" + pushConsumer.getConsumerGroup());
                    }
                } catch (ClientException e) {
                    e.printStackTrace();
                }

                // This callback returns only when its thread is interrupted.
                while (true) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
    }

    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        // Receiving by message id is not supported here; every call returns null.
        return null;
    }

    public Subscribes.Subscribe getScribe() {
        return scribe;
    }

    public void setScribe(Subscribes.Subscribe scribe) {
        this.scribe = scribe;
    }

    public int getProcessThreadNums() {
        return scribe.getProcessThreadNums();
    }

    //高层调用，回调到高层IConsumerProcessor处理消息逻辑
    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor[] processors) {
        this.scribe = scribe;
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQ5PullConsumerScheduleService>() {
            @Override
            public void startSubscribe(RocketMQ5PullConsumerScheduleService pullService) {
                // Processors take the place of subclass names; otherwise this matches the other
                // pullSubscribe.
                pullService.setConsumerProcessor(processors);
                pullService.start();
            }
        });
    }

    //高层调用，回调到高层IConsumerProcessor处理消息逻辑
    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor[] processors) {
        // Same key as the other push overload, so both overloads share one consumer per subject,
        // tags and cluster.
        String key = "CONSUMER_" + getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + getClusterName().toUpperCase() + "_GROUP";
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags, new ISubscribeCallBack<PushConsumerBuilder>() {
            @Override
            public void startSubscribe(PushConsumerBuilder consumerBuilder) {
                PushConsumer pushConsumer = null;
                try {
                    if (RESOURCES.getPushConcumerMap(key) == null) {
                        pushConsumer = consumerBuilder
                                .setMessageListener(messageView -> {
                                    log.info("Consume message={}", messageView);
                                    //将消息同步返回给高层级的调用者
                                    try {
                                        MsgFMessage message = MessageCovertUtil.transRocketMQMessage(messageView);

                                        // Same listener as the other push overload, except that
                                        // processing goes to the processors.
                                        RocketMQ5ConsumerModel.this.processMsg(message, messageView.getBornHost(),
                                                messageView.getMessageGroup().orElse(null), processors);
                                    } catch (MsgFrameClientException e) {
                                        e.printStackTrace();
                                    }
                                    return ConsumeResult.SUCCESS;
                                })
                                .build();

                        RESOURCES.addPushConcumerMap(key, pushConsumer);
                        log.info("创建DefaultMQPushConsumer  :" + pushConsumer.getConsumerGroup());
                    }
                } catch (ClientException e) {
                    e.printStackTrace();
                }

                // This callback returns only when its thread is interrupted.
                while (true) {
                    try {
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
    }

    @Override
    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        // Always throws; subscriptions cannot be removed per topic and tags through this model.
        throw new MsgFrameClientException("RocketMQ暂不支持消费订阅定制功能");
    }
}
