package org.renbelio.im;

/**
 * Event type ids the interaction service puts in the "eventType" field of the messages it queues
 * for this server (see WebAgentQueueListener). They are the interaction service ids of
 * MessageTypes (the 55001 to 55012 block).
 */
public final class MTEventDefinition
{
	/**
	 * These are aliases, not separate codes. Changing a MessageTypes id changes the eventType this
	 * server expects from the interaction service.
	 */
	public static final int EVENT_INTERACTION_START = MessageTypes.MSG_IS_NEW_INTERACTION;
	public static final int EVENT_INTERACTION_ACCEPT = MessageTypes.MSG_IS_ACCEPT_INTERACTION;
	public static final int EVENT_INTERACTION_REJECT = MessageTypes.MSG_IS_REJECT_INTERACTION;
	public static final int EVENT_INTERACTION_DISPOSE = MessageTypes.MSG_IS_DISPOSE_INTERACTION;
	public static final int EVENT_INTERACTION_END = MessageTypes.MSG_IS_END_INTERACTION;
	public static final int EVENT_INTERACTION_TRANSFER_TO_AGENT = MessageTypes.MSG_IS_TRANSFER_TO_AGENT;
	public static final int EVENT_INTERACTION_TRANSFER_TO_CAMPAIGN = MessageTypes.MSG_IS_TRANSFER_TO_CAMPAIGN;
	/**
	 * This is a reply to a status check, not a step in an interaction's lifecycle.
	 */
	public static final int EVENT_INTERACTION_STATUS_CHECK_RESP = MessageTypes.MSG_IS_STATUS_CHECK_RESPONSE;

	private MTEventDefinition()
	{
	}
}
