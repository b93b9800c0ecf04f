/*
 * Consumes in pull style through a RocketMQ 5 SimpleConsumer, built in the constructor from the
 * model's endpoint, credentials, tag filter and the given group name. start runs an endless loop
 * on the caller's thread. Each pass receives up to 10 messages, converts each one, records its
 * topic as a header, passes it to the inherited processMsg, then acknowledges it. shutdown closes
 * the SimpleConsumer. createTask returns null because start does the polling itself.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq5;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.consumer.mq.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientConfigurationBuilder;
import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.StaticSessionCredentialsProvider;
import org.apache.rocketmq.client.apis.consumer.FilterExpression;
import org.apache.rocketmq.client.apis.consumer.FilterExpressionType;
import org.apache.rocketmq.client.apis.consumer.SimpleConsumer;
import org.apache.rocketmq.client.apis.message.MessageId;
import org.apache.rocketmq.client.apis.message.MessageView;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQ5PullConsumerScheduleService extends PullConsumerScheduleService {
    private static final Logger log = LoggerFactory.getLogger(RocketMQ5PullConsumerScheduleService.class);

    /**
     * Null when building it threw ClientException; shutdown checks for that.
     */
    private final SimpleConsumer simpleConsumer;

    public RocketMQ5PullConsumerScheduleService(String groupName, RocketMQ5ConsumerModel consumerModel, String subExpression, Subscribes.Subscribe scribe) {
        super(consumerModel, subExpression, scribe);

        // groupName becomes the broker-side consumer group.
        this.simpleConsumer = createSimpleConsumer(groupName, consumerModel);
    }

    @Override
    protected Runnable createTask() {
        return null;
    }

    @Override
    public void start() {
        // A received message stays hidden from other consumers of the group for 15 seconds; if it
        // is not acknowledged by then, it becomes visible again.
        final Duration invisibleDuration = Duration.ofSeconds(15);

        // No exit condition: start never returns normally.
        while (true) {
            try {
                // At most 10 messages per call; the call waits up to the 10-second await duration
                // set on the builder for messages to arrive.
                final List<MessageView> messages = simpleConsumer.receive(10, invisibleDuration);
                log.info("Received {} message(s)", messages.size());
                for (MessageView msg : messages) {
                    final MessageId messageId = msg.getMessageId();
                    try {
                        MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);

                        // Adds the source topic to the message headers before processing.
                        message.setHeaderAttribute("topic", msg.getTopic());

                        // Normal messages have no message group, so null is passed for them.
                        processMsg(message, msg.getBornHost(), msg.getMessageGroup().orElse(null));
                    } catch (MsgFrameClientException e) {
                        e.printStackTrace();
                    }

                    // Ack the message whatever the processing result was.
                    try {
                        // A failed ack is only logged; the message can then be received again once
                        // its 15-second invisibility ends.
                        simpleConsumer.ack(msg);
                        log.info("Message is acknowledged successfully, messageId={}", messageId);
                    } catch (Throwable t) {
                        log.error("Message is failed to be acknowledged, messageId={}", messageId, t);
                    }
                }
            } catch (ClientException e) {
                // A failed receive is printed and the loop retries at once.
                e.printStackTrace();
            }
        }
    }

    public SimpleConsumer getSimpleConsumer() {
        return simpleConsumer;
    }

    @Override
    public void shutdown() {
        if (simpleConsumer != null) {
            try {
                simpleConsumer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Credentials are attached only when user and password are both non-blank and neither equals
     * "admin" (ignoring case); otherwise the client connects without credentials.
     */
    private SimpleConsumer createSimpleConsumer(String groupName, RocketMQ5ConsumerModel model) {
        final ClientServiceProvider provider = ClientServiceProvider.loadService();
        StaticSessionCredentialsProvider credentialProvider = null;
        if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword()) && !"admin".equalsIgnoreCase(model.getUser()) && !"admin".equalsIgnoreCase(model.getPassword())) {
            credentialProvider =
                    new StaticSessionCredentialsProvider(model.getUser(), model.getPassword());
        }
        ClientConfigurationBuilder clientBuilder = ClientConfiguration.newBuilder()
                .setEndpoints(model.getUrl());
        if (credentialProvider != null) {
            clientBuilder.setCredentialProvider(credentialProvider);
        }
        ClientConfiguration clientConfiguration = clientBuilder.build();
        // Subscribe message tag.
        FilterExpression filterExpression = new FilterExpression(model.getTag(), FilterExpressionType.TAG);
        SimpleConsumer consumer = null;
        try {
            // The consumer subscribes to the model's subject as its single topic.
            consumer = provider.newSimpleConsumerBuilder()
                    .setClientConfiguration(clientConfiguration)
                    // Set consumer group name.
                    .setConsumerGroup(groupName)
                    // Set subscribe topic name and expression filter.
                    .setSubscriptionExpressions(Collections.singletonMap(model.getSubject(), filterExpression))
                    .setAwaitDuration(Duration.ofSeconds(10))
                    .build();
        } catch (ClientException e) {
            // On failure the error is printed and null is returned, leaving the field null.
            e.printStackTrace();
        }
        return consumer;
    }

}
