/*
 * Per-tenant polling settings: the tenant id, the two Facebook flags, and a delay that
 * shouldGetMessaging uses to throttle checks.
 */
package org.renbelio.im;

public class DirectMessagesConfig
{
    Long tenantId;
    int delayInSeconds;
    Long lastCheck;
    int doFacebookDirectMessaging;
    int doFacebook;

    public DirectMessagesConfig(Long tenantId,
                                int delayInSeconds,
                                int doFacebookDirectMessaging,
                                int doFacebook)
    {
        this.tenantId = tenantId;
        this.delayInSeconds = delayInSeconds;
        this.lastCheck = 0L;
        this.doFacebookDirectMessaging = doFacebookDirectMessaging;
        this.doFacebook = doFacebook;
    }

    /**
     * Returns true and records now only when more than delayInSeconds have passed since lastCheck.
     * Because lastCheck starts at 0, the first call returns true. With a 600-second delay and
     * lastCheck 1000, now 1601 gives true and now 1600 gives false.
     */
    public boolean shouldGetMessaging()
    {
        Long now = System.currentTimeMillis() / 1000L;
        Long diffInSeconds = now - lastCheck;

        if (diffInSeconds > delayInSeconds) {
            lastCheck = now;
            return true;
        }

        return false;
    }

    public Long getTenantId()                { return tenantId; }
    public int getDelayInSeconds()           { return delayInSeconds; }
    public int getDoFacebookDirectMessaging() { return doFacebookDirectMessaging; }
    public int getDoFacebook() { return doFacebook; }

}
