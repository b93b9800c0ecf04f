/*
 * Callback invoked with a created resource to begin subscribing on it.
 */
package com.ai.aif.msgframe.consumer.mq;

/**
 * @Description: 订阅回调，资源创建后启动订阅
 */
public interface ISubscribeCallBack<T> {
    void startSubscribe(T t);
}
