/*
 * Binds a destination to RocketMQ consumers through the shared RocketMQResources singleton. Pull
 * subscriptions receive a RocketMQPullConsumerScheduleService through a callback, start it, then
 * ask the broker to create the subject topic. Push subscriptions register an orderly or a
 * concurrent listener, chosen by the destination's order flag. They then apply the stored
 * Subscribe's maximum reconsume count, subscribe to the subject with the tags, and start the
 * consumer. The listeners convert each MessageExt with MessageCovertUtil and pass it to processMsg
 * with the client id and consumer group. Every subscribe call first stores its Subscribe in
 * scribe. Each pair of subscribe methods differs only in taking subclass names or processors.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.util.List;

import org.apache.rocketmq.client.MQAdmin;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.topic.TopicValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @Description: RocketMQ消息实体.
 */
public class RocketMQConsumerModel extends AConsumerProviderModel implements ConsumerModel
{
    private static final Logger log = LoggerFactory.getLogger(RocketMQConsumerModel.class);
    /**
     * One resource holder is shared by every instance of this class.
     */
    private static final RocketMQResources RESOURCES = RocketMQResources.getInstance();
    /**
     * Holds the Subscribe from the most recent subscribe call, and getProcessThreadNums reads it.
     */
    private Subscribes.Subscribe scribe;
    public RocketMQConsumerModel(BrokerModel broker, DestinationInfo bo)
    {
        super(broker, bo);
    }

    @Override
    public String generationUniqueKey() {
        return getSubject()+"_"+getUrl().hashCode();
    }
    
    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final String[] subclass) {
        // Stored before the consumer is started, so that getScribe inside the callback sees the
        // current value.
        this.scribe = scribe;
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQPullConsumerScheduleService>(){
            @Override
            public void startSubscribe(RocketMQPullConsumerScheduleService pullService) {
                pullService.setSubclass(subclass);
                pullService.start();
                try {
                    // The topic is created only after the service has started. A failure is only
                    // logged, and the service keeps running.
                    createTopic(pullService.getScheduleService().getDefaultMQPullConsumer());
                } catch (MQClientException e) {
                    log.error("订阅消息失败,消费者组名：" + pullService.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup(),e);
                }
            }            
        });
    }

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, final String[] subclass) {
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags, new ISubscribeCallBack<DefaultMQPushConsumer>(){
            @Override
            public void startSubscribe(final DefaultMQPushConsumer consumer) {
                // The destination's order flag chooses between orderly and concurrent consumption.
                if(getDestinationInfo().getModel().getCfg().getOrder()){
                    consumer.registerMessageListener(new MessageListenerOrderly()
                    {
                        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context)
                        {
                            // With auto-commit on, RocketMQ commits the offsets once the listener
                            // returns SUCCESS.
                            context.setAutoCommit(true);
                            for (MessageExt msg : msgs)
                            {
                                try
                                {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    // Only this orderly listener stores the source topic as a
                                    // header before processing.
                                    message.setHeaderAttribute("topic", msg.getTopic());
                                    processMsg(message, consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(), consumer.getConsumerGroup(), subclass);
                                }
                                catch (Exception e)
                                {
                                    log.error("处理消息失败，失败原因" + this, e);
                                    // On any failure the whole batch is retried after a pause,
                                    // with order kept. Messages that were processed before the
                                    // failing one in the batch are offered again too.
                                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                                }
                            }
                            return ConsumeOrderlyStatus.SUCCESS;
                        }
                    });
                }else{
                    consumer.registerMessageListener(new MessageListenerConcurrently()
                    {
                        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context)
                        {
                            // Only the result of the last message processed is kept, and it
                            // decides the batch status below.
                            Object consumeResult = null;
                            for (MessageExt msg : msgs)
                            {
                                try
                                {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    //获取消息失败后下次重新消费的时间间隔level
                                    if (StringUtils.isNotBlank(message.getReconsumePeriodLevel()))
                                    {
                                        // Each message may set its own retry delay level, and the
                                        // value set last in the batch is the one used.
                                        context.setDelayLevelWhenNextConsume(Integer.parseInt(message.getReconsumePeriodLevel()));
                                    }
                                    consumeResult = processMsg(message,consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(), consumer.getConsumerGroup(), subclass);
                                }
                                catch (Exception e)
                                {
                                    log.error("处理消息失败，失败原因" + this, e);
                                    // A single exception sends the whole batch back for later
                                    // reconsumption.
                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                }
                            }
                            // Only an explicit Boolean false from the last message triggers a
                            // retry. With results true, false, true the batch still counts as
                            // consumed, and null or non-Boolean results count as success.
                            if(null!=consumeResult && consumeResult instanceof Boolean && (!(Boolean)consumeResult)){
                                //返回消息消费状态
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }else{
                                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                            }
                        }
                    });
                }
                log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
                try
                {
                    if(null!=getScribe()){
                       // Applied only when a Subscribe was given, and before start, so it takes
                       // effect for this consumer.
                       consumer.setMaxReconsumeTimes(getScribe().getMaxReconsumeTimes());
                    }
                    // The listener is registered and the subscription set before start is called,
                    // which is the order RocketMQ requires.
                    consumer.subscribe(getSubject(), tags);
                    consumer.start();
                }
                catch (MQClientException e)
                {
                    // A failure to subscribe or start is only logged, and the subscribe call
                    // itself returns normally.
                    log.error("订阅消息失败，消费者组名：" + consumer.getConsumerGroup(), e);
                }
            }
        });
    }

    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameClientException, ConsumerException {
        // Receiving a single message by id is not supported, and the method always returns null.
        return null;
    }
    
    /**
     * 初始化实例向broker端同步当前订阅的topic.
     */
    private void createTopic(MQAdmin consumer) throws MQClientException{
        // Creates the subject topic using RocketMQ's auto-create key topic, with one queue per
        // consumer configured on the broker model. Four consumers give four queues.
        consumer.createTopic(TopicValidator.AUTO_CREATE_TOPIC_KEY_TOPIC, getSubject(), getBroker().getConsumers().size());
    }
    
    public Subscribes.Subscribe getScribe() {
        return scribe;
    }

    public void setScribe(Subscribes.Subscribe scribe) {
        this.scribe = scribe;
    }
    
    public int getProcessThreadNums(){
        // Requires that scribe was set, by a subscribe call or by setScribe, before this is
        // called.
        return this.scribe.getProcessThreadNums();
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor[] processors)
    {
        this.scribe = scribe;
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQPullConsumerScheduleService>(){
            @Override
            public void startSubscribe(RocketMQPullConsumerScheduleService pullService) {
                // Same flow as the subclass pull variant, but messages go to the given processors.
                pullService.setConsumerProcessor(processors);
                pullService.start();
                try {
                    createTopic(pullService.getScheduleService().getDefaultMQPullConsumer());
                } catch (MQClientException e) {
                    log.error("订阅消息失败,消费者组名：" + pullService.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup(),e);
                }
            }            
        });
    }

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor[] processors)
    {
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags, new ISubscribeCallBack<DefaultMQPushConsumer>(){
            @Override
            public void startSubscribe(final DefaultMQPushConsumer consumer) {
                // Mirrors the subclass push variant, except that the orderly listener here does
                // not add the topic header.
                if(getDestinationInfo().getModel().getCfg().getOrder()){
                    consumer.registerMessageListener(new MessageListenerOrderly()
                    {
                        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context)
                        {
                            context.setAutoCommit(true);
                            for (MessageExt msg : msgs)
                            {
                                try
                                {
                                    // Any exception in conversion or processing suspends the queue
                                    // for a moment, as in the other orderly listener.
                                    processMsg(MessageCovertUtil.transRocketMQMessage(msg), consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(), consumer.getConsumerGroup(), processors);
                                }
                                catch (Exception e)
                                {
                                    log.error("处理消息失败，失败原因" + this, e);
                                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                                }
                            }
                            return ConsumeOrderlyStatus.SUCCESS;
                        }
                    });
                }else{
                    consumer.registerMessageListener(new MessageListenerConcurrently()
                    {
                        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context)
                        {
                            Object consumeResult = null;
                            for (MessageExt msg : msgs)
                            {
                                try
                                {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    //获取消息失败后下次重新消费的时间间隔level
                                    if (StringUtils.isNotBlank(message.getReconsumePeriodLevel()))
                                    {
                                        context.setDelayLevelWhenNextConsume(Integer.parseInt(message.getReconsumePeriodLevel()));
                                    }
                                    // Only the result of the last message is kept, and it decides
                                    // the batch status below.
                                    consumeResult = processMsg(message,consumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientId(), consumer.getConsumerGroup(), processors);
                                }
                                catch (Exception e)
                                {
                                    log.error("处理消息失败，失败原因" + this, e);
                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                                }
                            }
                            // The batch is retried only when the last result was an explicit
                            // Boolean false.
                            if(null!=consumeResult && consumeResult instanceof Boolean && (!(Boolean)consumeResult)){
                                //返回消息消费状态
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }else{
                                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                            }
                        }
                    });
                }
                log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
                try
                {
                    if(null!=getScribe()){
                        consumer.setMaxReconsumeTimes(getScribe().getMaxReconsumeTimes());
                    }
                    consumer.subscribe(getSubject(), tags);
                    consumer.start();
                }
                catch (MQClientException e)
                {
                    log.error("订阅消息失败，消费者组名：" + consumer.getConsumerGroup(), e);
                }
            }
        });
    }

    @Override
    public void unsubscribe(String topicName, String tags) throws MsgFrameClientException
    {
    	try {
    		// Stop failures are swallowed so that the connection cleanup below always runs.
    		RESOURCES.stopConsumer(this, topicName, tags);
            }catch(Exception e)
            {
            	//停止失败时仍继续清理连接资源
            }
        // Runs after the stop attempt, whether or not that attempt succeeded.
        RESOURCES.clearConnResources();
    }
    
}
