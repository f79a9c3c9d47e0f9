package com.mivorio.dev230101.app279721;

/**
 * A Runnable, for posting to a Handler, that runs the Runnable it is built with.
 */
public class HandlerRunnable implements Runnable {
    private final Runnable task;

    /**
     * The task is stored as given; a null task fails only when run.
     */
    public HandlerRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
