package com.mivorio.dev230101.app279721;

/**
 * A cancel flag shared between the thread doing the work and the one cancelling it. Once
 * cancelled it stays cancelled, so each run of work takes a new signal.
 */
public class CancelSignal implements CancelableTask {
    /**
     * volatile, so a cancel from one thread is seen at the worker's next check without locking.
     */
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
