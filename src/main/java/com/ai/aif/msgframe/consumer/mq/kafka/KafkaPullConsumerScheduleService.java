/*
 * Kafka pull consumer: its task subscribes the given consumer to the model's subject and polls in
 * a loop on the base class's thread, converting each record value into a framework message and
 * handing it to the processors. The loop ends only when a WakeupException escapes, which
 * KafkaResources triggers, and the consumer is then closed on this same thread.
 */
package com.ai.aif.msgframe.consumer.mq.kafka;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.time.Duration;
import java.util.Collections;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaPullConsumerScheduleService extends PullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(KafkaPullConsumerScheduleService.class);

    private final KafkaConsumer<String, byte[]> consumer;

    public KafkaPullConsumerScheduleService(KafkaConsumer<String, byte[]> consumer, KafkaConsumerModel model, String tags, Subscribes.Subscribe scribe) {
        super(model, tags, scribe);
        this.consumer = consumer;
    }

    /**
     * Subscribes to the model's subject and polls until KafkaResources wakes the consumer up,
     * then closes it on this thread.
     */
    @Override
    protected Runnable createTask() {
        return new Runnable() {
            @Override
            public void run() {
                // The group handed to processors is the real queue, the same value KafkaResources
                // uses as group.id.
                String group = ((KafkaConsumerModel) getModel()).getRealQueue();
                try {
                    consumer.subscribe(Collections.singletonList(getSubjectName()));
                    while (true) {
                        // Each poll waits up to 500 ms; an empty batch just loops again.
                        for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                            try {
                                MsgFMessage message = MessageCovertUtil.transKafkaMessage(record.value());
                                processMsg(message, getUrl(), group);
                            } catch (Exception e) {
                                log.error("处理消息失败，topic=" + record.topic() + ", offset=" + record.offset(), e);
                            }
                        }
                    }
                } catch (WakeupException e) {
                    log.info("KafkaConsumer停止：" + getSubjectName());
                } finally {
                    // KafkaConsumer is not thread-safe, so it is closed here, on the polling
                    // thread, rather than by the thread that called wakeup.
                    consumer.close();
                }
            }
        };
    }
}
