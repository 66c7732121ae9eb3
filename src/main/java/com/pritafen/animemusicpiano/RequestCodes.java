package com.pritafen.animemusicpiano;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one different, so that one pending intent does not
 * replace another. Seeded from the clock in seconds, so codes stay apart across restarts.
 */
public class RequestCodes {
    /**
     * Shared by all callers. incrementAndGet gives each call a distinct value, even across
     * threads.
     */
    private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
