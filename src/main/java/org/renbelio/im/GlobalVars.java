package org.renbelio.im;

/**
 * Interaction media type codes as stored in socialitems.mediatype.
 */
public final class GlobalVars
{
	public static final int MEDIA_CHAT = 1000;
	/**
	 * Takes its value from MessageTypes so the two email codes cannot drift apart.
	 */
	public static final int MEDIA_EMAIL = MessageTypes.MEDIA_EMAIL;

	private GlobalVars()
	{
	}
}
