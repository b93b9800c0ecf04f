/*
 * Binds a destination to a Kafka consumer. Kafka has no push mode, so both subscribe modes run the
 * same pull loop. Each subscribe asks KafkaResources for a consumer tied to this model. When one
 * is returned, a KafkaPullConsumerScheduleService is started with either the subclass names or the
 * processor array. Unsubscribe calls KafkaResources.clearConnResources and does not use the topic
 * or tags it is given.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.kafka.api.KafkaResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

import org.apache.kafka.clients.consumer.KafkaConsumer;

/** 
 * @Description: Kafka消息实体.
 */
public class KafkaConsumerModel extends AConsumerProviderModel implements ConsumerModel
{    
    public KafkaConsumerModel(BrokerModel broker, DestinationInfo bo)
    {
        super(broker, bo);
    }
    
    @Override
    public String getRealQueue() {
        // Replaces every "*" in the queue name with "All", so "order.*" becomes "order.All".
        return super.getRealQueue().replace("*", "All");
    }

    @Override
    public String generationUniqueKey() {
        // Combines the subject with the hash of the broker URL, so two models with the same
        // subject and URL produce the same key.
        return getSubject()+"_"+getUrl().hashCode();
    }

    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final String[] subclass)
    {
        KafkaConsumer<String, byte[]> consumer = KafkaResources.getInstance().getConsumer(this);
        // When no consumer is available, nothing starts and the call returns silently.
        if(null!=consumer){
            PullConsumerScheduleService taskSchedule = new KafkaPullConsumerScheduleService(consumer,this,tags,scribe);
            taskSchedule.setSubclass(subclass);
            taskSchedule.start();
        }
    }

    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, final String[] subclass)
    {
        // Routed to the pull loop.
        pullSubscribe(tags,scribe,subclass);
    }

    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        // Receiving a single message by id is not supported, and the method always returns null.
        return null;
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor[] processors) {
        KafkaConsumer<String, byte[]> consumer = KafkaResources.getInstance().getConsumer(this);
        if(null!=consumer){
            PullConsumerScheduleService taskSchedule = new KafkaPullConsumerScheduleService(consumer,this,tags,scribe);
            // Same flow as the subclass variant, but messages go to the given processors.
            taskSchedule.setConsumerProcessor(processors);
            taskSchedule.start();
        }
        
    }

    /**
     * Kafka无推送模式，按拉取模式订阅
     */
    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor[] processors) {
        pullSubscribe(tags, scribe, processors);
    }

    @Override
    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException {
        // Delegates to clearConnResources without using topicName or tags.
        KafkaResources.getInstance().clearConnResources();
    }
}
