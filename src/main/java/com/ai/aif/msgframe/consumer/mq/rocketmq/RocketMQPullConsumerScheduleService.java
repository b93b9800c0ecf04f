/*
 * RocketMQ pull consumer built on the client's MQPullConsumerScheduleService. The constructor sets
 * group, optional ACL credentials, name server, clustering or broadcasting, and pull thread count;
 * start registers a pull task for the subject and starts the service, which then calls that task
 * for its queues. start and shutdown are overridden, so the base class's own thread is not used.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.client.consumer.MQPullConsumer;
import org.apache.rocketmq.client.consumer.MQPullConsumerScheduleService;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.consumer.PullTaskCallback;
import org.apache.rocketmq.client.consumer.PullTaskContext;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQPullConsumerScheduleService extends PullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(RocketMQPullConsumerScheduleService.class);

    private final MQPullConsumerScheduleService scheduleService;

    public RocketMQPullConsumerScheduleService(String groupName, RocketMQConsumerModel model, String subExpression, Subscribes.Subscribe scribe) {
        super(model, subExpression, scribe);
        // Credentials are attached only when user and password are both non-blank and neither
        // equals admin in any case; for example user app with password Admin connects without ACL.
        if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword()) && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())) {
            scheduleService = new MQPullConsumerScheduleService(groupName,
                    new AclClientRPCHook(new SessionCredentials(model.getUser(), model.getPassword())));
        } else {
            scheduleService = new MQPullConsumerScheduleService(groupName);
        }
        scheduleService.getDefaultMQPullConsumer().setNamesrvAddr(model.getUrl());
        // Queue type maps to clustering, where the group shares the queues; topic type to
        // broadcasting, where every instance gets every message.
        scheduleService.setMessageModel(model.isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
        scheduleService.setPullThreadNums(model.getProcessThreadNums());
    }

    @Override
    protected Runnable createTask() {
        return null;
    }

    /**
     * Registers a pull task for the subject that pulls each queue from its stored offset, then
     * starts the service.
     */
    @Override
    public void start() {
        scheduleService.registerPullTaskCallback(getSubjectName(), new PullTaskCallback() {
            @Override
            public void doPullTask(MessageQueue mq, PullTaskContext context) {
                MQPullConsumer consumer = context.getPullConsumer();
                try {
                    // fetchConsumeOffset returns a negative value when no offset is stored, so
                    // taking the max with 0 starts such a queue from its first message; for
                    // example -1 becomes 0.
                    long offset = Math.max(consumer.fetchConsumeOffset(mq, false), 0);
                    // Pulls at most 32 messages matching the subscription expression.
                    PullResult result = consumer.pull(mq, getSubExpression(), offset, 32);
                    if (result.getPullStatus() == PullStatus.FOUND) {
                        for (MessageExt msg : result.getMsgFoundList()) {
                            try {
                                MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                // Adds a topic header so processors can tell which topic a message
                                // came from.
                                message.setHeaderAttribute("topic", msg.getTopic());
                                processMsg(message, scheduleService.getDefaultMQPullConsumer().buildMQClientId(),
                                        scheduleService.getDefaultMQPullConsumer().getConsumerGroup());
                            } catch (Exception e) {
                                log.error("处理消息失败，msgId=" + msg.getMsgId(), e);
                            }
                        }
                    }
                    // Runs for every pull status, not just FOUND, so messages the expression
                    // filtered out are not pulled again; if pull throws, this update is skipped
                    // and the same offset is tried on the next call.
                    consumer.updateConsumeOffset(mq, result.getNextBeginOffset());
                } catch (Exception e) {
                    log.error("拉取消息失败，队列：" + mq, e);
                }
            }
        });
        try {
            scheduleService.start();
        } catch (MQClientException e) {
            // A start failure is only logged; the caller is not told.
            log.error("启动拉取消费者失败，消费者组名：" + scheduleService.getDefaultMQPullConsumer().getConsumerGroup(), e);
        }
    }

    @Override
    public void shutdown() {
        scheduleService.shutdown();
    }

    public MQPullConsumerScheduleService getScheduleService() {
        return scheduleService;
    }
}
