package com.elvezo.kpopmusiccollection;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
public final class PendingIdGenerator {
    private static final AtomicInteger counter = new AtomicInteger();

    private PendingIdGenerator() {
    }

    public static int nextId() {
        // Starts at 1 and counts up, so ids are distinct within one process. The count restarts
        // when the process does.
        return counter.incrementAndGet();
    }
}
