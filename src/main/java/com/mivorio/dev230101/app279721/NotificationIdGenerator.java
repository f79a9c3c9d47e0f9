package com.mivorio.dev230101.app279721;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, for notifications and for the request codes
 * of PendingIntents that must not replace one another.
 */
public final class NotificationIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private NotificationIdGenerator() {
    }

    /**
     * Returns the next id: each call, from any thread, gets a larger one than the call before,
     * starting at 1.
     */
    public static int next() {
        // incrementAndGet is atomic, so concurrent callers never get the same id. After
        // Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
        return lastId.incrementAndGet();
    }
}
