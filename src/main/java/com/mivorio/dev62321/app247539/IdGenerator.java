package com.mivorio.dev62321.app247539;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent keeps its own extras.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    /**
     * @return a number not returned before in this process
     */
    public static int next()
    {
        // The first id is 1. Past Integer.MAX_VALUE the counter wraps to negative numbers.
        return lastId.incrementAndGet();
    }
}
