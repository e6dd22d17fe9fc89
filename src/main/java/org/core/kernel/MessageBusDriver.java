package org.core.kernel;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;

import org.core.exceptions.MessageBusDriverException;

/**
 * One connection to the AMQP broker, reached through
 * PubSub().Broadcast().NonDurables() (fanout exchanges) and Routing().ByKeys().NonDurables()
 * (direct exchanges). Publishing shares one channel under this object's lock; every consumer gets
 * its own channel.
 */
public class MessageBusDriver {

	final Connection connection;
	private Channel publishChannel = null;

	private final BrCastNonDurables brCastNonDurables;
	private final RouterNonDurables routerNonDurables;

	/**
	 * @param path the AMQP URI of the broker, e.g. amqp://guest:guest@localhost:5672/
	 * @throws MessageBusDriverException if the URI is bad or the broker cannot be reached
	 */
	public MessageBusDriver(String path) throws MessageBusDriverException {
		try {
			ConnectionFactory factory = new ConnectionFactory();
			factory.setUri(path);
			// "amqp://host:5672/" names the empty vhost; take it as the broker's default vhost "/"
			if (factory.getVirtualHost().isEmpty()) {
				factory.setVirtualHost("/");
			}
			connection = factory.newConnection();
		} catch (Exception e) {
			throw new MessageBusDriverException(String.format("Cannot connect to the message bus [%s]", path), e);
		}
		brCastNonDurables = new BrCastNonDurables(this);
		routerNonDurables = new RouterNonDurables(this);
	}

	public PubSub PubSub() {
		return new PubSub();
	}

	public Routing Routing() {
		return new Routing();
	}

	/**
	 * Declares the non-durable exchange and publishes the body on it. A channel closed by the
	 * broker (e.g. the exchange exists with another type) is replaced on the next call.
	 */
	synchronized void publish(String exchange, BuiltinExchangeType type, String routingKey, byte[] body) throws IOException {
		if (publishChannel == null || !publishChannel.isOpen()) {
			publishChannel = connection.createChannel();
		}
		publishChannel.exchangeDeclare(exchange, type, false);
		publishChannel.basicPublish(exchange, routingKey, null, body);
	}

	public class PubSub {
		public Broadcast Broadcast() {
			return new Broadcast();
		}
	}

	public class Broadcast {
		public BrCastNonDurables NonDurables() {
			return brCastNonDurables;
		}
	}

	public class Routing {
		public ByKeys ByKeys() {
			return new ByKeys();
		}
	}

	public class ByKeys {
		public RouterNonDurables NonDurables() {
			return routerNonDurables;
		}
	}
}
