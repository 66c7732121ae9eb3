package com.pritafen.animemusicpiano;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to local clients; the reference is cleared once the service is gone. */
public class ServiceBinder<T> extends Binder {
    /**
     * A weak reference lets a client that keeps the binder not keep the service alive; get() may
     * return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
