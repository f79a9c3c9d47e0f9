package com.mivorio.dev230101.app279721;

/**
 * Runnable that calls process on the given service with an action fixed when it is built.
 */
final class ProcessActionRunnable implements Runnable
{
    final AudioService service;
    final String action;

    ProcessActionRunnable(AudioService service, String action)
    {
        this.service = service;
        this.action = action;
    }

    /**
     * Runs on whichever thread executes it. The service is held strongly until then.
     */
    public final void run()
    {
        service.process(action);
    }
}
