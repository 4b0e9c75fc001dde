/*
 * Lets an action through at most once per interval, measured on the uptime clock.
 */
package accessibility.util;

import android.os.SystemClock;

public class RateLimiter {
    private volatile long lastAllowed;
    protected long intervalMs;
    private int allowedCount = 0;

    public RateLimiter(long intervalMs) {
        this.intervalMs = intervalMs;
        this.reset();
    }

    private long currentUptime() {
        return SystemClock.uptimeMillis();
    }

    public boolean allow() {
        long now = currentUptime();
        boolean isAllowed;

        synchronized (this) {
            // With intervalMs 1000 and a last pass at 5000, a call at 5999 is refused and one at
            // 6000 passes.
            isAllowed = (now - lastAllowed) >= intervalMs;

            if (isAllowed) {
                allowedCount++;
                lastAllowed = now;
            }
        }

        return isAllowed;
    }

    /**
     * Counts now as a pass, so the next allow() must wait a full interval.
     */
    public RateLimiter touch() {
        lastAllowed = currentUptime();
        return this;
    }

    public void reset() {
        // One interval in the past, so the next allow() passes.
        lastAllowed = -intervalMs;
    }
}
