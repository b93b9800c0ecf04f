/*
 * Application callback that handles one message and returns a result object to the consumer.
 */
package com.ai.aif.msgframe.consumer.facade;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * @Description: 应用的消息处理器，返回Boolean.FALSE表示处理失败（RocketMQ并发推送时稍后重新消费）
 */
public interface IConsumerProcessor {
    Object process(MsgFMessage message);
}
