package org.core.kernel;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.syratec.ac.util.LogUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.core.pojos.MessageBean;

/**
 * Broadcast over non-durable fanout exchanges: every queue bound to the exchange gets each message.
 */
public class BrCastNonDurables {

	private final MessageBusDriver driver;
	// consumer tag -> the channel that consumer runs on
	private final Map<String, Channel> consumerChannels = new ConcurrentHashMap<String, Channel>();

	BrCastNonDurables(MessageBusDriver driver) {
		this.driver = driver;
	}

	public void basicSend(String exchange, byte[] body) throws IOException {
		driver.publish(exchange, BuiltinExchangeType.FANOUT, "", body);
	}

	/**
	 * Binds a new server-named, exclusive, auto-delete queue to the exchange and hands every message
	 * to queue.add, on the client's delivery thread, acknowledged on delivery.
	 * @return the consumer tag that stopPush takes
	 */
	public String startPush(String exchange, final LinkedBlockingQueue<MessageBean> queue) throws IOException {
		Channel channel = driver.connection.createChannel();
		try {
			channel.exchangeDeclare(exchange, BuiltinExchangeType.FANOUT, false);
			String queueName = channel.queueDeclare().getQueue();
			channel.queueBind(queueName, exchange, "");
			String consumerTag = channel.basicConsume(queueName, true, new DefaultConsumer(channel) {
				@Override
				public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
					try {
						queue.add(new MessageBean(envelope.getDeliveryTag(), body));
					} catch (RuntimeException e) {
						// Caught here, since an exception thrown out of a consumer makes the client close its channel.
						LogUtil.logException(e, String.format("BrCastNonDurables: EXCEPTION in handling message from [%s]", envelope.getExchange()));
					}
				}
			});
			consumerChannels.put(consumerTag, channel);
			return consumerTag;
		} catch (IOException | RuntimeException e) {
			if (channel.isOpen()) {
				channel.abort();
			}
			throw e;
		}
	}

	/**
	 * Cancels the consumer and closes its channel; the broker then deletes its queue.
	 */
	public void stopPush(String consumerTag) throws IOException, TimeoutException {
		Channel channel = consumerChannels.remove(consumerTag);
		if (channel == null) {
			throw new IllegalArgumentException(String.format("No consumer with tag [%s]", consumerTag));
		}
		if (channel.isOpen()) {
			channel.basicCancel(consumerTag);
			channel.close();
		}
	}
}
