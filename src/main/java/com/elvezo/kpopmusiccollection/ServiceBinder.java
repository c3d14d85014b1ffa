package com.elvezo.kpopmusiccollection;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handing a bound client its local service through a weak reference. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive. get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
