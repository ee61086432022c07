package com.dorvezo.everglow.adios;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the app runs, so that PendingIntents which
 * differ only in their extras are kept apart.
 */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return LAST.incrementAndGet();
    }
}
