package com.re.common;

/**
 * Where and how to reach one database: its JDBC URL, login and connection settings.
 * Connections are opened one per ODBCAccess without a pool, so of the pool settings only the
 * connection timeout is used.
 */
public class DatabaseAccess
{
	private final int id;
	private final String url;
	private final String user;
	private final String password;
	/**
	 * Only this setting is kept; the pool settings given to the constructor are dropped.
	 */
	private final int connectionTimeoutMillis;

	/**
	 * @param id                      number of this database in log lines
	 * @param url                     JDBC URL, e.g. jdbc:mysql://host:3306/name
	 * @param maxPoolSize             most connections at once (not used: no pool)
	 * @param minIdle                 idle connections kept (not used: no pool)
	 * @param initialSize             connections opened at start (not used: no pool)
	 * @param connectionTimeoutMillis how long opening a connection may take
	 * @param acquireIncrement        connections added at a time (not used: no pool)
	 * @param idleTimeoutMillis       idle time before a connection is closed (not used: no pool)
	 */
	public DatabaseAccess(int id, String url, String user, String password, int maxPoolSize, int minIdle,
			int initialSize, int connectionTimeoutMillis, int acquireIncrement, int idleTimeoutMillis)
	{
		this.id = id;
		this.url = url;
		this.user = user;
		this.password = password;
		// The timeout is not checked, so zero or a negative value goes to the driver as given.
		this.connectionTimeoutMillis = connectionTimeoutMillis;
	}

	/**
	 * These getters are package-private, so only classes of com.re.common can read the URL and
	 * login.
	 */
	int getId()
	{
		return id;
	}

	String getUrl()
	{
		return url;
	}

	String getUser()
	{
		return user;
	}

	String getPassword()
	{
		return password;
	}

	int getConnectionTimeoutMillis()
	{
		return connectionTimeoutMillis;
	}
}
