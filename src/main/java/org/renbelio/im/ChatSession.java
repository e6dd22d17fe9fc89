/*
 * Holds the state of one chat: a tenant id, a chat id, a keep-alive time set to the creation time
 * in epoch seconds, two integer flags that start at 0, and a concurrent set of user ids stored as
 * a map from each id to itself.
 */
package org.renbelio.im;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatSession
{
	private Long tenantId;
	private String chatId;
	/**
	 * Volatile so a value written by one thread is seen by threads reading it without locking.
	 */
	private volatile long lastKeepAlive;
	private int wasTerminated;
	private int wasDisposioned;
	private Map<Long,Long> mapOfUsers;
	
	public ChatSession(Long tenantId, String chatId)
	{
		this.tenantId = tenantId;
		this.chatId = chatId;
		lastKeepAlive = System.currentTimeMillis()/1000;
		wasTerminated = 0;
		wasDisposioned = 0;
		this.mapOfUsers = new ConcurrentHashMap<>();
	}
	
	public void addUser(Long userId)
	{
		try
		{
			// ConcurrentHashMap rejects null keys, so a null id returns here instead of throwing;
			// removeUser guards the same way.
			if(userId == null)
				return;
			mapOfUsers.put(userId, userId);
		}catch(Exception e){}
	}
	
	public void removeUser(Long userId)
	{
		try
		{
			if(userId == null)
				return;
			mapOfUsers.remove(userId);
		}catch (Exception e){}
	}
	
	public int getWasDisposioned()
	{
		return wasDisposioned;
	}
	public void setWasDisposionedOnly(int wasDisposioned)
	{
		this.wasDisposioned = wasDisposioned;
	}
	public int getWasTerminated()
	{
		return wasTerminated;
	}
	public void setWasTerminatedOnly(int wasTerminated)
	{
		this.wasTerminated = wasTerminated;
	}
	public Long getTenantId()
	{
		return tenantId;
	}
	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}
	public String getChatId()
	{
		return chatId;
	}
	public void setChatId(String chatId)
	{
		this.chatId = chatId;
	}
	public long getLastKeepAlive()
	{
		return lastKeepAlive;
	}
	public void setLastKeepAlive(long lastKeepAlive)
	{
		this.lastKeepAlive = lastKeepAlive;
	}
}
