/*
 * Wraps one Log4j logger in static methods named after levels. It also maps four public key names
 * onto LoggingContext fields, so callers can add or remove per-thread values that tag their log
 * lines.
 */
package com.syratec.ac.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogUtil {
	/**
	 * LogManager.getLogger() with no argument names the logger after LogUtil itself, so every
	 * caller logs under that one logger name.
	 */
	private static final Logger LOG = LogManager.getLogger();
	
	
	public static final String TENANTID = "TenantId";
	public static final String INTERACTIONID = "InteractionId";
	public static final String USERID = "UserId";
	public static final String MSGID = "MSGID";
	
	
	private LogUtil() {
		
	}
	
	/**
	 * Stores the value under the field's short name as " name:value". For example, TENANTID with
	 * "42" puts key "T" → " T:42". A null value becomes the text " T:null", which is not blank, so
	 * it is still stored. Unknown keys are ignored.
	 */
	public static void add2Context(String key, String value) {
		switch(key) {
			case TENANTID:
				LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, " " + LoggingContext.Field.TENANT_ID.name + ":" + value);
				break;
			
			case INTERACTIONID:
				LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, " " + LoggingContext.Field.INTERACTION_ID.name + ":" + value);
				break;
				
			case USERID:
				LoggingContext.setLogContext(LoggingContext.Field.USER_ID, " " + LoggingContext.Field.USER_ID.name + ":" + value);
				break;
			
			case MSGID:
				// MSGID is written under the ACCOUNT_TYPE field, key "AT".
				LoggingContext.setLogContext(LoggingContext.Field.ACCOUNT_TYPE, " " + LoggingContext.Field.ACCOUNT_TYPE.name + ":" + value);
				break;
				
			default:
				//don't add it to the logging context
				break;
		}
	}
	
	
	/**
	 * Removes by the same short key that add2Context writes, for example "T" for TENANTID.
	 */
	public static void removeFromContext(String key) {
		switch(key) {
			case TENANTID:
				LoggingContext.clearContext(LoggingContext.Field.TENANT_ID.name);
				break;
			
			case INTERACTIONID:
				LoggingContext.clearContext(LoggingContext.Field.INTERACTION_ID.name);
				break;
				
			case USERID:
				LoggingContext.clearContext(LoggingContext.Field.USER_ID.name);
				break;
			
			case MSGID:
				LoggingContext.clearContext(LoggingContext.Field.ACCOUNT_TYPE.name);
				break;
				
			default:
				//don't need to remove from logging context
				break;
		}
	}
	
	
	public static void clearContext() {
		// Empties the whole thread context, including keys set directly through LoggingContext,
		// not only the four keys above.
		LoggingContext.clearAllContext();
	}
	
	public static void logError(String msg) {
		LOG.error(msg);
	}
	
	public static void logException(Exception ex, String msg) {
		// Passing the exception as well lets Log4j print its stack trace after the message.
		LOG.error(msg, ex);
	}
	
	public static void logWarning(String msg) {
		LOG.warn(msg);
	}
	
	public static void logInfo(String msg) {
		LOG.info(msg);
	}
	
	public static void logDebug(String msg) {
		LOG.debug(msg);
	}
	
	public static void logTrace(String msg) {
		LOG.trace(msg);
	}
	
}
