/*
 * Formats each message with String.format and writes it to one static Log4j logger; the holder
 * class builds the single instance on the first getInstance call.
 */
package com.re.common.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LoggerI over one Log4j logger, shared by all callers.
 */
public final class Log4jImp implements LoggerI
{
	/**
	 * With no argument, Log4j names the logger after this class.
	 */
	private static final Logger LOG = LogManager.getLogger();

	private Log4jImp()
	{
	}

	public static LoggerI getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder
	{
		public static final Log4jImp INSTANCE = new Log4jImp();
	}

	@Override
	public void debug(String format, Object... args)
	{
		// The format runs even when debug is off.
		LOG.debug(String.format(format, args));
	}

	@Override
	public void exception(Exception ex, String format, Object... args)
	{
		LOG.error(String.format(format, args), ex);
	}
}
