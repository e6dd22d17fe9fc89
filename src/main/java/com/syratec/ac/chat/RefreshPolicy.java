/*
 * Rate-limits a refresh: isTimeToRefreshFR returns true, and moves its mark to the given time,
 * only when more than CHAT_FR_INTERVAL has passed since the mark.
 */
package com.syratec.ac.chat;

public final class RefreshPolicy {
    public static final long LOOP_INTERVAL = 30 * 60 * 1000L;
    public static final long CHAT_FR_INTERVAL = 30 * 60 * 1000L;
    private long lastFRTS;
    public RefreshPolicy() {
        this.lastFRTS = System.currentTimeMillis();
    }

    public boolean isTimeToRefreshFR(long currentTS) {
        if (currentTS > lastFRTS+CHAT_FR_INTERVAL) {
            lastFRTS = currentTS;
            return true;
        }
        return false;
    }
}
