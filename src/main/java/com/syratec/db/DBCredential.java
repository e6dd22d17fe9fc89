package com.syratec.db;

/**
 * User name and password of a database login.
 */
public class DBCredential
{
	private final String user;
	private final String password;

	public DBCredential(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}
}
