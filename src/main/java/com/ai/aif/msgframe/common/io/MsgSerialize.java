/*
 * Contract for turning a framework message into bytes and back, returning null on failure rather
 * than throwing.
 */
package com.ai.aif.msgframe.common.io;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * @Description: 消息序列化接口，失败时返回null
 */
public interface MsgSerialize {
    byte[] serialize(MsgFMessage message);

    MsgFMessage deSerialize(byte[] bytes);
}
