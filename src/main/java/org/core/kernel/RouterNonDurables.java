package org.core.kernel;

import com.rabbitmq.client.BuiltinExchangeType;

import java.io.IOException;

/**
 * Routing over non-durable direct exchanges: a message reaches the queues bound with its routing key.
 */
public class RouterNonDurables {

	private final MessageBusDriver driver;

	RouterNonDurables(MessageBusDriver driver) {
		this.driver = driver;
	}

	public void basicSend(String exchange, String routingKey, byte[] body) throws IOException {
		driver.publish(exchange, BuiltinExchangeType.DIRECT, routingKey, body);
	}
}
