/*
 * Keeps one process-wide counter, and next increments it atomically, so calls from any thread get
 * distinct codes starting at 1.
 */
package com.ixvenia.gade.mp3offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on every call, so that PendingIntents with
 * equal Intents are never merged and never keep stale extras.
 */
public final class RequestCodes {

    /**
     * Starts at 0 in each new process, so codes begin again at 1 after a restart.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
