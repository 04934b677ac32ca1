/*
 * Gives a local service to its clients through a weak reference; serviceRef.get() returns null
 * once the service has been garbage-collected.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds only a weak reference, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
