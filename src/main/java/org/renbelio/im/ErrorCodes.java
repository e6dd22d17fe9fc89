/*
 * Status codes: 1 means success, 0 a general error, and negative values name specific failures
 * such as requeue, connection, login or media limits.
 */
package org.renbelio.im;

public class ErrorCodes {

	public final static int GENERAL_SUCCESS = 1;
	public final static int GENERAL_ERROR = 0;
	public final static int EMAIL_REQUEUE = -1;
	public final static int CONN_FAILED = -2;
	public final static int AGENT_NOT_LOGGED_IN = -3;
	public final static int MEDIA_TYPE_NOT_ENABLED = -4;
    public final static int MAX_MEDIA_TYPE_REACHED = -5;
	
}
