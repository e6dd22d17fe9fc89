package com.re.common.logger;

/**
 * Logger whose messages are String.format patterns filled with the given arguments.
 */
public interface LoggerI
{
	/**
	 * Logs at debug level; the arguments must fit the pattern, as String.format requires.
	 */
	void debug(String format, Object... args);

	/**
	 * Logs the formatted message at error level together with the exception.
	 */
	void exception(Exception ex, String format, Object... args);
}
