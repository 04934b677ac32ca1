/*
 * Hands out int codes from one shared atomic counter, so concurrent callers each get a distinct
 * value.
 */
package com.torvevio.mahraganat.komtyndrii;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents never share
 * one. The count starts from the clock, so codes also differ from those of an earlier process.
 */
public final class RequestIds {
    /**
     * The cast keeps only the low 32 bits of the clock, so the start may be negative, and the
     * counter wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private RequestIds() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
