/*
 * Base message carried through the framework: a serializable holder of delivery attributes (delay,
 * priority, live times, keys, filter tag, group code, queue and host, reconsume level) plus
 * free-form headers. Each instance starts with a fresh identifier and an empty mutable header map;
 * all other fields start unset.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * @Description: 消息框架的消息，创建时生成msgId
 */
public class MsgFMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 32 hexadecimal characters: a random UUID's 36-character text minus its four hyphens. Field
     * initializers of a Serializable class do not run on deserialization, so a read-back copy
     * keeps the sender's id rather than generating a new one.
     */
    private String msgId = UUID.randomUUID().toString().replace("-", "");
    /**
     * HashMap keeps one value per name, so setting a header twice keeps the last value; values
     * must be Serializable for JDK serialization of the whole message to succeed.
     */
    private Map<String, Object> headerMap = new HashMap<String, Object>();
    /** 延时：ActiveMQ按秒，RocketMQ按延时级别 */
    private String delay;
    private String priority;
    private String liveTimes;
    private String orderMsgGroupCode;
    private String keys;
    private String filterTag;
    /**
     * A primitive, so it reads 0 until set.
     */
    private int queueId;
    private String msgHost;
    /** 消费失败后下次重新消费的时间间隔级别 */
    private String reconsumePeriodLevel;

    /**
     * Writes into whatever map is current, so after setHeaderMap it writes into the caller's map.
     */
    public void setHeaderAttribute(String name, Object value) {
        headerMap.put(name, value);
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public Map<String, Object> getHeaderMap() {
        return headerMap;
    }

    /**
     * Replaces the map by reference, so later header writes also change the map the caller passed
     * in.
     */
    public void setHeaderMap(Map<String, Object> headerMap) {
        this.headerMap = headerMap;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getLiveTimes() {
        return liveTimes;
    }

    public void setLiveTimes(String liveTimes) {
        this.liveTimes = liveTimes;
    }

    public String getOrderMsgGroupCode() {
        return orderMsgGroupCode;
    }

    public void setOrderMsgGroupCode(String orderMsgGroupCode) {
        this.orderMsgGroupCode = orderMsgGroupCode;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getFilterTag() {
        return filterTag;
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public String getMsgHost() {
        return msgHost;
    }

    public void setMsgHost(String msgHost) {
        this.msgHost = msgHost;
    }

    public String getReconsumePeriodLevel() {
        return reconsumePeriodLevel;
    }

    public void setReconsumePeriodLevel(String reconsumePeriodLevel) {
        this.reconsumePeriodLevel = reconsumePeriodLevel;
    }
}
