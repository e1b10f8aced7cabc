/*
 * A Binder that only holds the object given at construction and returns it from getService.
 */
package com.brarimex.metallica;

import android.os.Binder;

/**
 * Hands a bound client, in this process, the service it bound to.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
