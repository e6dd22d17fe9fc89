package com.syratec.db;

/**
 * A database server given by its JDBC connection URL, with the credential to log in.
 */
public class DBHostInfo
{
	private final String url;
	private DBCredential credential;

	public DBHostInfo(String connectionUrl)
	{
		this.url = connectionUrl;
	}

	public String getUrl()
	{
		return url;
	}

	public DBCredential getCredential()
	{
		return credential;
	}

	public void setCredential(DBCredential credential)
	{
		this.credential = credential;
	}
}
