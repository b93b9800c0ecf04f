/*
 * Checked exception for consumer failures, carrying only a message text and no cause.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * @Description: 消费者异常
 */
public class ConsumerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConsumerException(String message) {
        super(message);
    }
}
