/*
 * Describes where a consumer reads: topic name, the real queue used as consumer group, tag,
 * whether delivery is clustered or broadcast, and a nested model holding the ordered-consumption
 * flag. The model and its config are created once and are final, so callers change ordering
 * through getModel().getCfg().setOrder rather than replacing either object.
 */
package com.ai.aif.msgframe.common.route.impl;

/**
 * @Description: 消费目的地：主题、真实队列（消费者组）、标签、队列或主题类型，以及其配置（是否顺序消费）
 */
public class DestinationInfo {
    private String subjectName;
    private String realQueue;
    private String tag;
    /** true：队列（集群消费），false：主题（广播消费） */
    private boolean queueType;
    /**
     * Never null: created with the object and cannot be replaced.
     */
    private final Model model = new Model();

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getRealQueue() {
        return realQueue;
    }

    public void setRealQueue(String realQueue) {
        this.realQueue = realQueue;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isQueueType() {
        return queueType;
    }

    public void setQueueType(boolean queueType) {
        this.queueType = queueType;
    }

    public Model getModel() {
        return model;
    }

    /** 目的地模型 */
    public static class Model {
        private final Cfg cfg = new Cfg();

        public Cfg getCfg() {
            return cfg;
        }
    }

    /** 目的地配置 */
    public static class Cfg {
        /**
         * Defaults to false, meaning unordered, until set.
         */
        private boolean order;

        public boolean getOrder() {
            return order;
        }

        public void setOrder(boolean order) {
            this.order = order;
        }
    }
}
