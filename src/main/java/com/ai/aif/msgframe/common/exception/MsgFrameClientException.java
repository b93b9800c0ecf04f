/*
 * Checked exception for message-framework client failures; it holds a message text and never a
 * cause.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * @Description: 消息框架客户端异常
 */
public class MsgFrameClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public MsgFrameClientException(String message) {
        super(message);
    }
}
