package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.facade.IConsumerProcessor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A processor, also given by class name, that keeps what it gets for the tests to take. */
public class Recorder implements IConsumerProcessor {
    public static final BlockingQueue<MsgFMessage> RECEIVED = new LinkedBlockingQueue<>();

    @Override
    public Object process(MsgFMessage message) {
        return RECEIVED.add(message);
    }
}
