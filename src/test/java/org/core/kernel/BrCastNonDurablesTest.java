package org.core.kernel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.syratec.ac.service.QueueListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.core.exceptions.MessageBusDriverException;
import org.core.pojos.MessageBean;
import org.junit.jupiter.api.Test;

class BrCastNonDurablesTest {

	private static final String URI = "amqp://guest:guest@localhost:5672/";

	/** Records the body of every message processMessage gets. */
	static class CollectingListener extends QueueListener<MessageBean> {
		private static final long serialVersionUID = 1L;
		final LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<String>();

		@Override
		public boolean processMessage(MessageBean inData) {
			return bodies.add(new String(inData.getBody(), StandardCharsets.UTF_8));
		}
	}

	private static String uniqueName(String prefix) {
		return prefix + "." + UUID.randomUUID();
	}

	@Test
	void broadcastReachesListenerUntilStopPush() throws Exception {
		BrCastNonDurables bus = new MessageBusDriver(URI).PubSub().Broadcast().NonDurables();
		String exchange = uniqueName("test.brcast");
		CollectingListener listener = new CollectingListener();

		String consumerTag = bus.startPush(exchange, listener);
		bus.basicSend(exchange, "hello".getBytes(StandardCharsets.UTF_8));
		assertEquals("hello", listener.bodies.poll(5, TimeUnit.SECONDS));

		bus.stopPush(consumerTag);
		bus.basicSend(exchange, "after stop".getBytes(StandardCharsets.UTF_8));
		assertNull(listener.bodies.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void routingKeyReachesOnlyQueueBoundWithIt() throws Exception {
		MessageBusDriver driver = new MessageBusDriver(URI);
		String exchange = uniqueName("test.router");
		// the factory's defaults: localhost:5672, guest/guest, vhost "/"
		try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
			channel.exchangeDeclare(exchange, BuiltinExchangeType.DIRECT, false);
			String agentQueue = channel.queueDeclare().getQueue();
			String otherQueue = channel.queueDeclare().getQueue();
			channel.queueBind(agentQueue, exchange, "tenant.1_user.7");
			channel.queueBind(otherQueue, exchange, "tenant.1_user.8");

			driver.Routing().ByKeys().NonDurables().basicSend(exchange, "tenant.1_user.7", new byte[] {1, 2, 3});

			GetResponse got = null;
			for (int i = 0; i < 50 && got == null; i++) {
				got = channel.basicGet(agentQueue, true);
				if (got == null) Thread.sleep(100);
			}
			assertNotNull(got);
			assertArrayEquals(new byte[] {1, 2, 3}, got.getBody());
			assertNull(channel.basicGet(otherQueue, true));
		}
	}

	@Test
	void publishWorksAgainAfterBrokerClosedThePublishChannel() throws Exception {
		MessageBusDriver driver = new MessageBusDriver(URI);
		BrCastNonDurables bus = driver.PubSub().Broadcast().NonDurables();
		String exchange = uniqueName("test.brcast");
		CollectingListener listener = new CollectingListener();
		bus.startPush(exchange, listener);

		// the fanout exchange exists, so declaring it as direct is refused and the channel closed
		assertThrows(IOException.class, () -> driver.Routing().ByKeys().NonDurables().basicSend(exchange, "k", new byte[] {0}));

		bus.basicSend(exchange, "still works".getBytes(StandardCharsets.UTF_8));
		assertEquals("still works", listener.bodies.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void unreachableBrokerThrowsDriverException() {
		assertThrows(MessageBusDriverException.class, () -> new MessageBusDriver("amqp://guest:guest@localhost:1/"));
	}
}
