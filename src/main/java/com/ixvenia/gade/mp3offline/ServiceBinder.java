/*
 * Holds the service only weakly, so clients that keep the binder do not keep the service object
 * reachable; serviceRef.get() returns null once it is collected.
 */
package com.ixvenia.gade.mp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients: it keeps a weak reference to the service,
 * so the client reaches it with `serviceRef.get()`.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
