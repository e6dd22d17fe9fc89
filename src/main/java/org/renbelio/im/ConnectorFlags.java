/*
 * Integer codes for connector options, numbered one after another from 16 to 44. They cover the
 * connector type, browser and request handling, and the call, chat, email and social events a
 * connector reacts to.
 */
package org.renbelio.im;

public abstract interface ConnectorFlags
{
  /**
   * The values are consecutive integers, not powers of two, so they cannot be combined with OR:
   * for example 16 | 17 equals 17, so the result is indistinguishable from JAVA_TYPE_FLAG alone.
   */
  public static final int WEB_TYPE_FLAG = 16;
  public static final int JAVA_TYPE_FLAG = 17;
  public static final int SERVER_FLAG = 18;
  public static final int AGENT_FLAG = 19;
  
  public static final int OPEN_BROWSER_FLAG = 20;
  public static final int ON_CONNECTED_FLAG = 21;
  public static final int ON_ACCEPTED_FLAG = 22;
  public static final int ON_DISCONNECTED_FLAG = 23;
  public static final int ON_DISPOSITIONED_FLAG = 24;
  
  public static final int MANUALLY_STARTED = 25;
  public static final int OPEN_NEW_BROWSER = 26;
  public static final int ON_CRM_SELECTED_FLAG = 27;
  public static final int USE_POST_METHOD = 28;
  public static final int ADD_WORKSHEET = 29;
  public static final int ON_WARM_TRANSFER_INITIATED_FLAG = 30;
  public static final int ON_PREVIEW_FLAG = 31;
  public static final int OPEN_EXTERNAL_BROWSER = 32;
  public static final int ALLOW_DURING_PREVIEW_FLAG = 33;

  /**
   * Chat and email each have arrival, transfer, termination and close codes. Social has no
   * termination code, so its codes run 42 to 44.
   */
  public static final int ON_CHAT_ARRIVAL = 34;
  public static final int ON_CHAT_TRANSFER = 35;
  public static final int ON_CHAT_TERMINATION = 36;
  public static final int ON_CHAT_CLOSE = 37;
  public static final int ON_EMAIL_ARRIVAL = 38;
  public static final int ON_EMAIL_TRANSFER = 39;
  public static final int ON_EMAIL_TERMINATION = 40;
  public static final int ON_EMAIL_CLOSE = 41;
  public static final int ON_SOCIAL_ARRIVAL = 42;
  public static final int ON_SOCIAL_TRANSFER = 43;
  public static final int ON_SOCIAL_CLOSE = 44;
}
