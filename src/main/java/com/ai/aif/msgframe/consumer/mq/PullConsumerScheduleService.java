/*
 * Base for pull-mode consumers: start runs the task from createTask on a new thread named after
 * the subject, and shutdown interrupts that thread. Subclasses call processMsg from the task,
 * which routes each message to the configured processor instances, or to processors built from
 * class names when none are set, so one of the two must be set before messages arrive.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;
import com.asiainfo.msgframe.Subscribes;

/**
 * @Description: 拉取消费服务的基类，start()在自己的线程上运行createTask()给出的任务
 */
public abstract class PullConsumerScheduleService {
    private final AConsumerProviderModel model;
    private final String subExpression;
    private String[] subclass;
    private IConsumerProcessor[] consumerProcessor;
    private Thread thread;

    public PullConsumerScheduleService(AConsumerProviderModel model, String subExpression, Subscribes.Subscribe scribe) {
        this.model = model;
        this.subExpression = subExpression;
    }

    protected abstract Runnable createTask();

    public void start() {
        // Each call makes a new thread, named for example PullConsumer-orders for subject orders,
        // and overwrites the field, so shutdown reaches only the latest one.
        thread = new Thread(createTask(), "PullConsumer-" + getSubjectName());
        thread.start();
    }

    public void shutdown() {
        if (thread != null) {
            // Only sets the interrupt flag; a task that never checks it keeps running.
            thread.interrupt();
        }
    }

    /**
     * 设置了处理器时交给处理器，否则按类名创建处理器.
     */
    protected Object processMsg(MsgFMessage message, String clientId, String group) throws MsgFrameClientException {
        // An empty processor array counts as unset and falls back to class names.
        if (null != consumerProcessor && consumerProcessor.length > 0) {
            return model.processMsg(message, clientId, group, consumerProcessor);
        }
        return model.processMsg(message, clientId, group, subclass);
    }

    public AConsumerProviderModel getModel() {
        return model;
    }

    public String getSubjectName() {
        return model.getSubject();
    }

    public String getUrl() {
        return model.getUrl();
    }

    public String getSubExpression() {
        return subExpression;
    }

    public String[] getSubclass() {
        return subclass;
    }

    public void setSubclass(String[] subclass) {
        this.subclass = subclass;
    }

    public IConsumerProcessor[] getConsumerProcessor() {
        return consumerProcessor;
    }

    public void setConsumerProcessor(IConsumerProcessor[] consumerProcessor) {
        this.consumerProcessor = consumerProcessor;
    }
}
