/*
 * Connection settings for one broker and the list of consumers built on it; consumer base classes
 * add themselves to that list when constructed.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.ConsumerModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Description: 一个broker的连接信息，以及在其上创建的消费者
 * url：Kafka的bootstrap servers，RocketMQ 4的name server，RocketMQ 5的proxy endpoint
 */
public class BrokerModel {
    private String url;
    private String user;
    private String password;
    private String clusterName;
    /**
     * Copy-on-write list: constructors on different threads can add concurrently and iteration
     * never fails with a concurrent-modification error, at the cost of copying the array on each
     * add. The getter hands out this live list, not a copy.
     */
    private final List<ConsumerModel> consumers = new CopyOnWriteArrayList<ConsumerModel>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public List<ConsumerModel> getConsumers() {
        return consumers;
    }
}
