package com.BrimeVik.munroe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, so pending intents made for different items do not
 * replace each other.
 */
final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger(0);

    private RequestCodes() {
    }

    /**
     * Returns a new code on every call.
     */
    static int next() {
        return LAST.incrementAndGet();
    }
}
