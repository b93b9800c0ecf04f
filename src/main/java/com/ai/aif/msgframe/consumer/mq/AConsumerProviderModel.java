/*
 * Base for broker-specific consumers: holds the broker and destination, exposes their fields
 * through shortcut getters, and runs messages through application processors. A subclass that also
 * implements ConsumerModel registers itself with its broker during construction, so the broker's
 * consumer list holds every such consumer. Processors come either as instances or as class names,
 * which are instantiated anew on each call.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 消费者模型的基类：broker与目的地信息，以及把消息交给处理器
 */
public abstract class AConsumerProviderModel {
    private static final Logger log = LoggerFactory.getLogger(AConsumerProviderModel.class);

    private final BrokerModel broker;
    private final DestinationInfo destinationInfo;

    public AConsumerProviderModel(BrokerModel broker, DestinationInfo destinationInfo) {
        this.broker = broker;
        this.destinationInfo = destinationInfo;
        // Runs before the subclass constructor body, so the object is in the broker's list before
        // its own fields are set.
        if (this instanceof ConsumerModel) {
            broker.getConsumers().add((ConsumerModel) this);
        }
    }

    public BrokerModel getBroker() {
        return broker;
    }

    public DestinationInfo getDestinationInfo() {
        return destinationInfo;
    }

    public String getSubject() {
        return destinationInfo.getSubjectName();
    }

    public String getUrl() {
        return broker.getUrl();
    }

    public String getUser() {
        return broker.getUser();
    }

    public String getPassword() {
        return broker.getPassword();
    }

    public String getClusterName() {
        return broker.getClusterName();
    }

    public String getTag() {
        return destinationInfo.getTag();
    }

    public boolean isQueueType() {
        return destinationInfo.isQueueType();
    }

    public String getRealQueue() {
        return destinationInfo.getRealQueue();
    }

    /**
     * 把消息依次交给每个处理器，返回最后一个处理器的结果.
     */
    public Object processMsg(MsgFMessage message, String clientId, String group, IConsumerProcessor[] processors) {
        log.debug("客户端{}的消费者组{}处理消息{}", clientId, group, message.getMsgId());
        Object result = null;
        // Each processor gets the same message object, so header changes one makes are visible to
        // the next; only the last result is kept, and an empty array returns null.
        for (IConsumerProcessor processor : processors) {
            result = processor.process(message);
        }
        return result;
    }

    /**
     * 按类名创建处理器后处理消息.
     */
    public Object processMsg(MsgFMessage message, String clientId, String group, String[] subclass) throws MsgFrameClientException {
        IConsumerProcessor[] processors = new IConsumerProcessor[subclass.length];
        for (int i = 0; i < subclass.length; i++) {
            try {
                // One new instance per class per message; the class needs a public no-argument
                // constructor and must implement IConsumerProcessor, since a failed cast is caught
                // here too and wrapped.
                processors[i] = (IConsumerProcessor) Class.forName(subclass[i]).newInstance();
            } catch (Exception e) {
                // The cause is folded into the message text, not chained.
                throw new MsgFrameClientException("无法创建消息处理器：" + subclass[i] + "，原因：" + e);
            }
        }
        return processMsg(message, clientId, group, processors);
    }
}
