package com.mivorio.dev62321.app247539;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the activities by a local service; it holds the service weakly.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Held weakly so a binder kept by a client does not keep a destroyed service alive; get()
        // may return null.
        serviceReference = new WeakReference<>(service);
    }
}
