package com.lannerel.lilxan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the process, such as PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
