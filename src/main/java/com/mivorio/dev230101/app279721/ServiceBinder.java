package com.mivorio.dev230101.app279721;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients from onBind. It holds the service only weakly, so a client that
 * keeps the binder after the service is destroyed does not keep the service alive; clients read
 * serviceRef on every connect.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service is gone, so clients must check it.
        serviceRef = new WeakReference<>(service);
    }
}
