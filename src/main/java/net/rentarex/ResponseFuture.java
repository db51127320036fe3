/*
 * Wraps the client's current future; before any attempt, isDone and cancel both return false.
 */
package net.rentarex;

import java.util.concurrent.Future;

/**
 * The pending result of a sent request; it follows the latest attempt it was handed.
 */
public class ResponseFuture<V> {
    /**
     * Volatile, so a cancel on another thread sees the latest attempt.
     */
    public volatile Future<?> future;

    public boolean isDone() {
        return future != null && future.isDone();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future != null && future.cancel(mayInterruptIfRunning);
    }
}
