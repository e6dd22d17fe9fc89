/*
 * Carries a tenant id, an exchange name and the blocking queue of that tenant's MessageBean
 * messages. It has a getter and setter for each field, and a toString for log lines.
 */
package com.syratec.ac.service.type;

import java.util.concurrent.LinkedBlockingQueue;

import org.core.pojos.MessageBean;

public class InBoundMessage  {

	private String tenantId;
	private String exchange;
	
	//queue that holds the tenant's messages
	private LinkedBlockingQueue<MessageBean> tenantQueue = null;
	
	/**
	 * Leaves all three fields null until the setters fill them.
	 */
	public InBoundMessage() {
		
	}
	
	/**
	 * Stores the caller's queue reference itself, so anyone holding that queue sees the same
	 * messages.
	 */
	public InBoundMessage(String tenantId, String exchange, LinkedBlockingQueue<MessageBean> tenantQueue) {
		this.tenantId = tenantId;
		this.exchange = exchange;
		this.tenantQueue = tenantQueue;
	}
	
	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	
	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	
	public LinkedBlockingQueue<MessageBean> getTenantQueue() {
		return tenantQueue;
	}

	public void setTenantQueue(LinkedBlockingQueue<MessageBean> tenantQueue) {
		this.tenantQueue = tenantQueue;
	}
	
	@Override
	public String toString() {
		// Leaves out the queue. For tenant "7" and exchange "x" it gives "listener - tenantId[7]
		// exchange[x]".
		return String.format("listener - tenantId[%s] exchange[%s]", tenantId, exchange);
	}
}
