/*
 * Serializes framework messages with standard Java object streams and reads them back, logging any
 * failure and returning null instead of throwing, as the interface asks.
 */
package com.ai.aif.msgframe.common.io.transport;

import com.ai.aif.msgframe.common.io.MsgSerialize;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: JDK序列化
 */
public class JdkSerialize implements MsgSerialize {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdkSerialize.class);

    @Override
    public byte[] serialize(MsgFMessage message) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the object stream before toByteArray is read, so the stream's
        // buffered bytes are flushed into the array first.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        } catch (Exception e) {
            LOGGER.error("序列化消息失败", e);
            return null;
        }
        return bytes.toByteArray();
    }

    @Override
    public MsgFMessage deSerialize(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // A stream whose object is not a MsgFMessage fails the cast inside the try and also
            // yields null.
            return (MsgFMessage) in.readObject();
        } catch (Exception e) {
            LOGGER.error("反序列化消息失败", e);
            return null;
        }
    }
}
