package com.syratec.ac.service.type;

/**
 * A text message to publish on an exchange, with the tenant and user it is meant for.
 */
public class OutBoundMessage {

	private String tenantId;
	private String userId;
	private String exchange;
	private String message;

	public OutBoundMessage(String tenantId, String userId, String exchange, String message) {
		this.tenantId = tenantId;
		this.userId = userId;
		this.exchange = exchange;
		this.message = message;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getUserId() {
		return userId;
	}

	public String getExchange() {
		return exchange;
	}

	/**
	 * Only the exchange can change after construction; the tenant, user and text stay as given.
	 */
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// The full message text goes into this string, and so into any log it is written to.
		return String.format("sender - tenantId[%s] userId[%s] exchange[%s] message[%s]", tenantId, userId, exchange, message);
	}
}
