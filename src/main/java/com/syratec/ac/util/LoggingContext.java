/*
 * Reads and writes per-thread logging values in Log4j's ThreadContext. Keys are either a Field's
 * short name or a raw string. Writes with a null or blank value are skipped, so an existing value
 * under that key stays.
 */
package com.syratec.ac.util;

import org.apache.logging.log4j.ThreadContext;

public class LoggingContext {
	
	/**
	 * Each constant's name field, for example "T" for TENANT_ID, is the ThreadContext key used by
	 * the Field-based methods.
	 */
	public static enum Field {
		
		ACCOUNT_TYPE("AT"),
		ACTION("A"),
		DOMAIN_ID("D"),
		ELAPSED_TIME("ET"),
		FILE_PATH("FILE"),
		FREEDOM_TENANT("FDM"),
		INTERACTION_ID("I"),
		EW_ENABLED("EW"),
		LAST_PROCESSED("LP"),
		PROFILE_ID("PID"),
		PROFILE_NAME("P"),	
		TENANT_ID("T"),
		USER_ID("U");
		
		public final String name;
		
		Field(String name){
			this.name = name;
		}
	}
	
	public static void setLogContext(Field field, Object value) {
		// The blank check trims the value's toString, so a value of "   " leaves the context
		// unchanged.
		if(field == null || value == null || value.toString().trim().isEmpty())
			return;
		
		ThreadContext.put(field.name, value.toString());
	}
	
	public static void setLogContext(String key, String value) {
		if(key == null || value == null || value.toString().trim().isEmpty()) {
			return;
		}
		
		ThreadContext.put(key, value);
	}
	
	public static String getLogContext(Field field) {
		if(field == null) {
			return null;
		}
		
		// This uses the short key, e.g. "T", that setLogContext writes under, not the
		// enum constant name "TENANT_ID".
		return ThreadContext.get(field.name);
	}
	
	public static String getLogContext(String key) {
		if(key == null) {
			return null;
		}
		
		return ThreadContext.get(key);
	}
	
	public static void clearAllContext() {
		// Removes every key on the current thread, whoever set it.
		ThreadContext.clearAll();
	}
	
	public static void clearContext(String key) {
		if(key == null) {
			return;
		}
		
		ThreadContext.remove(key);
	}
}
