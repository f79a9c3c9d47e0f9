package com.mivorio.dev230101.app279721;

/**
 * A piece of work that another thread can ask to stop. The work checks isCancelled() between
 * its steps and stops early, without an error, once it is true.
 */
public interface CancelableTask {
    /**
     * Only asks; the work stops at its next isCancelled() check.
     */
    void cancel();

    boolean isCancelled();
}
