package com.garnotec.ruqyahsyariyyahfullmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; it carries a weak reference to the service, which get() gives
 * back until the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so a client that keeps the binder does not keep a destroyed service alive.
        serviceRef = new WeakReference<T>(service);
    }
}
