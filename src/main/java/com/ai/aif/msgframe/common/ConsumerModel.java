/*
 * Declares the consumer contract that broker-specific consumers implement: each yields a unique
 * key, subscribes in pull or push mode with handlers given either as class names or as processor
 * instances, receives one message by id within a timeout, and unsubscribes by topic and tags.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

/**
 * @Description: 消费者模型
 */
public interface ConsumerModel {
    String generationUniqueKey();

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, String[] subclass);

    void pushSubscribe(String tags, Subscribes.Subscribe scribe, String[] subclass);

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor[] processors);

    void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor[] processors);

    Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException;

    void unsubscribe(String topicName, String tags) throws MsgFrameClientException;
}
