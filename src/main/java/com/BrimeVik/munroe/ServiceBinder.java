package com.BrimeVik.munroe;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to its clients, held weakly so a leaked binder does not keep
 * the service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
