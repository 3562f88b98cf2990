package com.bririria.dev001.aipcaApp;

import android.os.Binder;

/**
 * Hands bound callers the service itself.
 */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
