/*
 * Message whose body is a single Serializable object, with the body's class name kept alongside
 * and a flag for whether it is being consumed again; id and headers come from the base message.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;

/**
 * @Description: 对象消息，msg为消息体，classType为消息体的类名
 */
public class MsgFObjectMessage extends MsgFMessage {
    private static final long serialVersionUID = 1L;

    private Serializable msg;
    private String classType;
    private boolean reConsumed;

    public Serializable getMsg() {
        return msg;
    }

    public void setMsg(Serializable msg) {
        this.msg = msg;
    }

    public String getClassType() {
        return classType;
    }

    public void setClassType(String classType) {
        this.classType = classType;
    }

    public boolean isReConsumed() {
        return reConsumed;
    }

    public void setReConsumed(boolean reConsumed) {
        this.reConsumed = reConsumed;
    }
}
