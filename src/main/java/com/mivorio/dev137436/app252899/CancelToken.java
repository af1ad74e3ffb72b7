package com.mivorio.dev137436.app252899;

/**
 * Cancellation flag handed to a worker: one thread cancels, the worker checks it between steps.
 */
public class CancelToken implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
