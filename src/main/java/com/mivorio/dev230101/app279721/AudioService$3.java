package com.mivorio.dev230101.app279721;

/**
 * Runnable that calls process on the given service with a value fixed when it is built.
 */
final class AudioService$3 implements Runnable
{
    final AudioService service;
    final String value;

    AudioService$3(AudioService service, String value)
    {
        this.service = service;
        this.value = value;
    }

    public final void run()
    {
        service.process(value);
    }
}
