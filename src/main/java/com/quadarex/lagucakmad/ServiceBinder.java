package com.quadarex.lagucakmad;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public final class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * Package-private, so only this package builds one; clients only read it.
     */
    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
