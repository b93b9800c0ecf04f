/*
 * Converts framework messages (MsgFMessage) to and from the message forms of Kafka, ActiveMQ,
 * RocketMQ (both the MessageExt and the MessageView client APIs) and RabbitMQ. Most paths use the
 * JDK serializer from createMsgSerialize. ActiveMQ text messages, and RocketMQ messages that carry
 * the "object" property, instead hold a MsgFObjectMessage as JSON. For those, the payload is
 * parsed a second time into the class named by classType, but only after acceptedClass has checked
 * that class against fastjson's accept list. Every method is static, and no state is shared apart
 * from the logger.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.io.transport.JdkSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.ParserConfig;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.rocketmq.client.apis.message.MessageView;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @Description: 消息转换工具类
 */
public final class MessageCovertUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageCovertUtil.class);
    
    /**
     * Delegates with a null key, so the record key falls back to the message id.
     */
    public static ProducerRecord<String,byte[]> transKafkaMessage(String topic, MsgFMessage message){
        return transKafkaMessage(topic,message,null);
    }
    
    public static ProducerRecord<String,byte[]> transKafkaMessage(String topic, MsgFMessage message,String key){
        MsgSerialize serialize = MessageCovertUtil.createMsgSerialize();
        // With no usable key, the message id becomes the record key, so resends of one message map
        // to the same key.
        if(StringUtils.isBlank(key)){
            key = message.getMsgId();
        }
        // The record value is the JDK-serialized form of the whole MsgFMessage, headers included,
        // and the inverse method below reads it back.
        return new ProducerRecord<String,byte[]>(topic,key,serialize.serialize(message));
    }
    
    /**
     * Returns whatever the serializer yields without a null check, so callers must handle a body
     * that could not be decoded.
     */
    public static MsgFMessage transKafkaMessage(byte[] message){
        MsgSerialize serialize = MessageCovertUtil.createMsgSerialize();
        return serialize.deSerialize(message);
    }
    
    /**
     * @Description: ActiveMQ消息转换，文本消息按json模式处理，其他按对象消息处理
     */
    public static MsgFMessage transActiveMQMessage(Message message) throws JMSException{
        MsgFMessage msgFMessage = null;
        if(message instanceof ActiveMQTextMessage){
            MsgFObjectMessage object = null;
            try {
                // The first parse yields the envelope, with msg still a raw JSON value. The next
                // line turns its string form into the class named by classType, once acceptedClass
                // allows that class.
                object = JSON.parseObject(((ActiveMQTextMessage)message).getText(), MsgFObjectMessage.class);
                object.setMsg((Serializable) JSON.parseObject(object.getMsg().toString(),acceptedClass(object.getClassType())));
                // Carries the JMS redelivered flag over, so the consumer can tell a redelivery
                // from a first delivery.
                object.setReConsumed(((ActiveMQTextMessage)message).getJMSRedelivered());
            } catch (Exception e) {
                // All exceptions are swallowed here, and only a ClassNotFoundException (class
                // unknown or not accepted) is logged. If only the second parse fails, msg keeps
                // the raw JSON value and the message is still returned.
                if (e instanceof ClassNotFoundException) {
                    LOGGER.error("无法初始化消息体的javaBean对象,请检查当前javaBean的路径是否正确、是否在fastjson的autoTypeAccept中,classPath={}", object.getClassType());
                }
            }
            // Reached when the text was not a parsable envelope or carried no body.
            if (null == object || null == object.getMsg()) {
                throw new JMSException("反序列化对象异常,消息对象：" + message);
            }
            msgFMessage = object;
        }else{
            // Any non-text message is cast to ObjectMessage and its payload to MsgFMessage. A
            // different JMS type therefore ends in a ClassCastException.
            msgFMessage = (MsgFMessage) ((ObjectMessage)message).getObject();
        }
        return msgFMessage;
    }
    
    public static Message transActiveMQMessage(MsgFMessage message) throws JMSException, MsgFrameClientException{
        ActiveMQObjectMessage jmsmessage = new ActiveMQObjectMessage();
        jmsmessage.setObject(message);
        // The message id is written under two property names, so either name can be used to select
        // or trace it.
        jmsmessage.setStringProperty("msg_message_id",message.getMsgId());
        jmsmessage.setStringProperty("id",message.getMsgId());
        jmsmessage.setProperties(message.getHeaderMap());
        if(StringUtils.isNotBlank(message.getDelay())){
        // The delay is given in seconds, while ActiveMQ's scheduled delay is in milliseconds, so
        // "5" becomes 5000. A non-numeric value throws NumberFormatException.
        jmsmessage.setLongProperty("AMQ_SCHEDULED_DELAY",Long.parseLong(message.getDelay())*1000);     
        }
        if(StringUtils.isNotBlank(message.getPriority())){
            jmsmessage.setJMSPriority(Integer.parseInt(message.getPriority()));
        }
        if(StringUtils.isNotBlank(message.getLiveTimes())){
            // The live time is passed to JMSExpiration as parsed, with no unit conversion.
            jmsmessage.setJMSExpiration(Long.parseLong(message.getLiveTimes()));
        }
        if(StringUtils.isNotEmpty(message.getOrderMsgGroupCode())){
            // ActiveMQ message groups keep the messages that share this id on one consumer, which
            // keeps them in order.
            jmsmessage.setStringProperty("JMSXGroupID", message.getOrderMsgGroupCode());
        }
        return jmsmessage;
    }
    
    public static org.apache.rocketmq.common.message.Message transRocketMQMessage(DestinationInfo bo, MsgFMessage message) throws MsgFrameClientException{
        org.apache.rocketmq.common.message.Message msg = new org.apache.rocketmq.common.message.Message();
        byte[] bytes = null;
        // Object messages travel as JSON with their payload class name recorded. The "object"
        // property on the next line tells transRocketMQMessage(MessageExt) to take the JSON path.
        if (message instanceof MsgFObjectMessage) {
            ((MsgFObjectMessage)message).setClassType(((MsgFObjectMessage)message).getMsg().getClass().getName());
            msg.putUserProperty("object","object");
            try {
                // UTF-8 matches the charset used when decoding on receipt.
                bytes = JSON.toJSONString(message).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }    
        } else {
            MsgSerialize serialize = MessageCovertUtil.createMsgSerialize();
            bytes = serialize.serialize(message);
        }
        // Null bytes mean serialization failed, and the message is rejected instead of being sent
        // empty.
        if (null == bytes) {
            throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
        }
        msg.setBody(bytes);
        msg.setTopic(bo.getSubjectName());
        if(null != message.getKeys()){
            msg.setKeys(message.getKeys());
        }
        // A null or empty tag leaves the message untagged, so tag-filtered subscriptions will not
        // match it.
        if (message.getFilterTag() != null && message.getFilterTag().length() > 0) {
            msg.setTags(message.getFilterTag());
        }
        if(StringUtils.isNotBlank(message.getDelay())){
            // Here the same delay field is a RocketMQ delay level, not seconds: "3" means level 3.
            msg.setDelayTimeLevel(Integer.parseInt(message.getDelay()));
        }
        return msg;
    }
    
    public static MsgFMessage transRocketMQMessage(MessageView message) throws MsgFrameClientException {   
        MsgFMessage msg = null;
        MsgSerialize serialize = MessageCovertUtil.createMsgSerialize();
        ByteBuffer body = message.getBody();
        // Copies only the bytes between position and limit, and reading advances that buffer's
        // position.
        byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        msg = serialize.deSerialize(bytes);
        if(null == msg){
            throw new MsgFrameClientException("反序列化对象异常,消息对象：" + message);
        }
        // Queue id comes from the "queueId" property and defaults to 0 when the property is
        // absent. A non-numeric value throws NumberFormatException.
        msg.setQueueId(Integer.parseInt(message.getProperties().getOrDefault("queueId", "0")));
        msg.setMsgHost(message.getBornHost().toString());
        return msg;
    }
    
    /**
     * @Description: RocketMQ 4消息转换，属性带object的消息体是MsgFObjectMessage的json，其他按序列化对象处理
     */
    public static MsgFMessage transRocketMQMessage(MessageExt message) throws MsgFrameClientException {
        MsgFMessage msg = null;
        // Only the presence of the property matters, not its value.
        if (null != message.getProperty("object")) {
            MsgFObjectMessage object = JSON.parseObject(new String(message.getBody(), StandardCharsets.UTF_8), MsgFObjectMessage.class);
            msg = object;
            try {
                // Any ClassNotFoundException is logged, and msg keeps the raw JSON value from the
                // envelope.
                object.setMsg((Serializable) JSON.parseObject(object.getMsg().toString(), acceptedClass(object.getClassType())));
            } catch (ClassNotFoundException e) {
                LOGGER.error("无法初始化消息体的javaBean对象,classPath={}", object.getClassType());
            } catch (RuntimeException e) {
                // 消息体不是json对象（如字符串）时保留json中的值
            }
        } else {
            // Messages without the flag are JDK-serialized MsgFMessage bodies, as written by the
            // non-object branch of the sending method.
            msg = createMsgSerialize().deSerialize(message.getBody());
        }
        if (null == msg) {
            throw new MsgFrameClientException("反序列化对象异常,消息对象：" + message);
        }
        // Queue id and sending host come from RocketMQ metadata, not from the body.
        msg.setQueueId(message.getQueueId());
        msg.setMsgHost(message.getBornHostString());
        return msg;
    }

    /**
     * Unlike the receiving counterpart, this method fails with an exception when serialization
     * returns null.
     */
    public static byte[] transRabbitMQMessage(MsgFMessage message) throws MsgFrameClientException{
        MsgSerialize serialize = MessageCovertUtil.createMsgSerialize();
        byte[] bytes = serialize.serialize(message);
        if(null == bytes){
            throw new MsgFrameClientException("序列化对象异常,消息对象：" + message);
        }
        return bytes;
    }
    
    public static MsgFMessage transRabbitMQMessage(byte[] message){
        MsgSerialize serialize = MessageCovertUtil.createMsgSerialize();
        return serialize.deSerialize(message);
    }
    
    /**
     * @Description: 消息体的类由消息内容指定，只取fastjson接受的类（fastjson.parser.autoTypeAccept或ParserConfig.addAccept），
     * 不接受或不存在的类按ClassNotFoundException处理
     */
    private static Class<?> acceptedClass(String classType) throws ClassNotFoundException {
        try {
            // Passing a null expected class and the default features means that only classes
            // fastjson accepts for auto-type resolve here. Any rejection arrives as a
            // JSONException.
            return ParserConfig.getGlobalInstance().checkAutoType(classType, null, JSON.DEFAULT_PARSER_FEATURE);
        } catch (JSONException e) {
            // Rewrapping rejections as ClassNotFoundException lets the callers' existing handlers
            // log a rejected class and a missing class alike.
            throw new ClassNotFoundException(classType, e);
        }
    }

    public static MsgSerialize createMsgSerialize(){
        // A new serializer is created on each call, so no serializer instance is shared between
        // threads.
        return new JdkSerialize();
    }
}
