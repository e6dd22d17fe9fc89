package org.core.pojos;

/**
 * One message taken from the bus: the broker's delivery tag (-1 when built locally) and the raw body.
 */
public class MessageBean {

	private final long deliveryTag;
	private final byte[] body;

	public MessageBean(long deliveryTag, byte[] body) {
		this.deliveryTag = deliveryTag;
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}
}
