/*
 * Round-trip tests for the message converter across Kafka, ActiveMQ, RocketMQ and RabbitMQ. Each
 * test builds an object message around an Order body with a source header, converts it to the
 * broker's native form, checks the fields that conversion maps, then converts back and checks that
 * id, body and headers survive. Failure cases check null results, thrown exceptions, and bodies
 * left unread for unknown or unaccepted class names.
 */
package com.ai.aif.msgframe.consumer.mq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFObjectMessage;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;

import java.io.Serializable;
import java.net.InetSocketAddress;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.Test;

class MessageCovertUtilTest {
    static {
        // Object message bodies are built only for the classes that fastjson accepts.
        ParserConfig.getGlobalInstance().addAccept(Order.class.getName().replace('$', '.'));
    }

    /**
     * The accepted body type: its nested binary name contains '$', which the static block turns
     * into '.' when adding it to the accept list.
     */
    public static class Order implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private int amount;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }
    }

    /**
     * Left off the accept list, so a body named with this class must not come back as an instance
     * of it.
     */
    public static class Unlisted implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
    }

    /**
     * Shared fixture: an object message with an Order body and the header source=test, which
     * several tests check comes back.
     */
    static MsgFObjectMessage orderMessage(String name, int amount) {
        Order order = new Order();
        order.setName(name);
        order.setAmount(amount);
        MsgFObjectMessage message = new MsgFObjectMessage();
        message.setMsg(order);
        message.setHeaderAttribute("source", "test");
        return message;
    }

    @Test
    void kafkaRecordIsKeyedByMsgIdUnlessAKeyIsGivenAndItsValueReadsBack() {
        MsgFObjectMessage message = orderMessage("book", 2);
        ProducerRecord<String, byte[]> record = MessageCovertUtil.transKafkaMessage("orders", message);
        assertEquals("orders", record.topic());
        // With no key given, the record key is the message id; the three-argument form uses the
        // given key instead.
        assertEquals(message.getMsgId(), record.key());
        assertEquals("k1", MessageCovertUtil.transKafkaMessage("orders", message, "k1").key());

        MsgFObjectMessage back = (MsgFObjectMessage) MessageCovertUtil.transKafkaMessage(record.value());
        assertEquals(message.getMsgId(), back.getMsgId());
        assertEquals("book", ((Order) back.getMsg()).getName());
        assertEquals("test", back.getHeaderMap().get("source"));
        // Bytes that are not a serialized message convert to null rather than throwing.
        assertNull(MessageCovertUtil.transKafkaMessage(new byte[] {1, 2, 3}));
    }

    @Test
    void activeMQObjectMessageCarriesIdsHeadersDelayPriorityAndGroup() throws Exception {
        MsgFObjectMessage message = orderMessage("pen", 3);
        message.setDelay("2");
        message.setPriority("7");
        message.setOrderMsgGroupCode("g1");
        // Delay is in seconds for ActiveMQ, so "2" becomes a scheduled delay of 2000 ms; priority
        // "7" becomes JMS priority 7 and the group code becomes the JMS group id.
        Message jms = MessageCovertUtil.transActiveMQMessage(message);
        // The id is set under two property names.
        assertEquals(message.getMsgId(), jms.getStringProperty("id"));
        assertEquals(message.getMsgId(), jms.getStringProperty("msg_message_id"));
        assertEquals("test", jms.getStringProperty("source"));
        assertEquals(2000L, jms.getLongProperty("AMQ_SCHEDULED_DELAY"));
        assertEquals(7, jms.getJMSPriority());
        assertEquals("g1", jms.getStringProperty("JMSXGroupID"));
        assertEquals("pen", ((Order) ((MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(jms)).getMsg()).getName());
    }

    @Test
    void activeMQTextMessageIsReadAsJsonAndAnUnknownOrUnacceptedClassTypeLeavesTheBodyUnread() throws Exception {
        MsgFObjectMessage message = orderMessage("cup", 5);
        message.setClassType(Order.class.getName());
        ActiveMQTextMessage text = new ActiveMQTextMessage();
        // A text message body is read as fastjson JSON, whose classType tells the converter which
        // class to rebuild the body as.
        text.setText(JSON.toJSONString(message));
        MsgFObjectMessage back = (MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(text);
        assertEquals(message.getMsgId(), back.getMsgId());
        assertEquals(5, ((Order) back.getMsg()).getAmount());

        // A class that cannot be loaded keeps its name but leaves the body as something other than
        // an Order.
        message.setClassType("no.such.Order");
        text.setText(JSON.toJSONString(message));
        back = (MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(text);
        assertEquals("no.such.Order", back.getClassType());
        assertFalse(back.getMsg() instanceof Order);

        message.setClassType(Unlisted.class.getName());
        text.setText(JSON.toJSONString(message));
        // A loadable class outside the accept list is not rebuilt either.
        assertFalse(((MsgFObjectMessage) MessageCovertUtil.transActiveMQMessage(text)).getMsg() instanceof Unlisted);

        text.setText("not json");
        // Text that is not JSON and an empty JSON object both surface as JMSException.
        assertThrows(JMSException.class, () -> MessageCovertUtil.transActiveMQMessage(text));
        text.setText("{}");
        assertThrows(JMSException.class, () -> MessageCovertUtil.transActiveMQMessage(text));
    }

    @Test
    void rocketMQMessageIsJsonForObjectMessagesAndSerializedOtherwise() throws Exception {
        DestinationInfo destination = new DestinationInfo();
        destination.setSubjectName("orders");
        MsgFObjectMessage message = orderMessage("lamp", 1);
        message.setKeys("key1");
        message.setFilterTag("tagA");
        message.setDelay("3");
        org.apache.rocketmq.common.message.Message msg = MessageCovertUtil.transRocketMQMessage(destination, message);
        assertEquals("orders", msg.getTopic());
        assertEquals("key1", msg.getKeys());
        assertEquals("tagA", msg.getTags());
        // For RocketMQ the delay is a delay level, so "3" becomes level 3, not seconds.
        assertEquals(3, msg.getDelayTimeLevel());
        // Object messages travel as UTF-8 JSON carrying the body's class name as classType.
        assertEquals(Order.class.getName(), JSON.parseObject(new String(msg.getBody(), "UTF-8")).getString("classType"));

        // Queue 2 is set on the received wrapper; the converter copies it into queueId and the
        // host address into msgHost.
        MsgFObjectMessage back = (MsgFObjectMessage) MessageCovertUtil.transRocketMQMessage(received(msg, 2));
        assertEquals(message.getMsgId(), back.getMsgId());
        assertEquals("lamp", ((Order) back.getMsg()).getName());
        assertEquals(2, back.getQueueId());
        assertTrue(back.getMsgHost().startsWith("127.0.0.1"));

        MsgFMessage plain = new MsgFMessage();
        plain.setReconsumePeriodLevel("1");
        msg = MessageCovertUtil.transRocketMQMessage(destination, plain);
        // A plain message carries no object property; its body is not JSON, and it still
        // round-trips its id and reconsume level.
        assertNull(msg.getProperty("object"));
        MsgFMessage plainBack = MessageCovertUtil.transRocketMQMessage(received(msg, 0));
        assertEquals(plain.getMsgId(), plainBack.getMsgId());
        assertEquals("1", plainBack.getReconsumePeriodLevel());

        msg.setBody(new byte[] {1, 2, 3});
        MessageExt broken = received(msg, 0);
        // An unreadable body makes the RocketMQ read side throw, whereas the Kafka read side
        // returns null.
        assertThrows(MsgFrameClientException.class, () -> MessageCovertUtil.transRocketMQMessage(broken));
    }

    private static MessageExt received(org.apache.rocketmq.common.message.Message msg, int queueId) {
        MessageExt ext = new MessageExt(queueId, 0L, new InetSocketAddress("127.0.0.1", 5000), 0L, new InetSocketAddress("127.0.0.1", 10911), "id");
        ext.setTopic(msg.getTopic());
        ext.setBody(msg.getBody());
        ext.setFlag(msg.getFlag());
        // Copies the sent properties so the read side sees the same flags the send side set.
        MessageAccessor.setProperties(ext, msg.getProperties());
        return ext;
    }

    @Test
    void rabbitMQBytesReadBack() throws Exception {
        MsgFObjectMessage message = orderMessage("desk", 4);
        byte[] bytes = MessageCovertUtil.transRabbitMQMessage(message);
        MsgFObjectMessage back = (MsgFObjectMessage) MessageCovertUtil.transRabbitMQMessage(bytes);
        assertEquals(4, ((Order) back.getMsg()).getAmount());
        // Re-serializing the read-back message gives identical bytes, so nothing is lost or added
        // on the way.
        assertArrayEquals(bytes, MessageCovertUtil.transRabbitMQMessage(back));
        // The subclass type survives, not just the base message.
        assertInstanceOf(MsgFObjectMessage.class, back);
    }
}
