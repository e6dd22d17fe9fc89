/*
 * A LinkedBlockingQueue whose add, put and addAll don't store items but run processMessage on the
 * calling thread, so queue producers drive each subclass's handling directly.
 */
package com.syratec.ac.service;

import com.syratec.ac.util.LogUtil;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class QueueListener<T> extends LinkedBlockingQueue<T> {
	private static final long	serialVersionUID	= 1L;
	protected Long				tenantId			= -1L;

	public abstract boolean processMessage(T inData);

	@Override
	public boolean add(T inData) {
	  // Example: tenantId 42 renames the calling thread 'TID_42'; the default -1 leaves the name
	  // alone.
	  if(tenantId > -1L)
	    Thread.currentThread().setName(String.format("TID_%s", tenantId));
	  
    LogUtil.logDebug("Default charset= " + Charset.defaultCharset().displayName());
    
		return processMessage(inData);
	}

	@Override
	public void put(T inData) throws InterruptedException {
		add(inData);
	}

	@Override
	public boolean addAll(Collection<? extends T> listData) {
		// The results of add are ignored; addAll returns true whatever processMessage returned.
		for (T inData : listData)
			add(inData);
		return true;
	}

}
