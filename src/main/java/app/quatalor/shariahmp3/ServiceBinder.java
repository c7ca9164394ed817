package app.quatalor.shariahmp3;

import android.os.Binder;

/*
 * Hands a local service to the client that binds it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {

        this.service = service;
    }

    /**
     * Returns the instance given to the constructor, so clients call the service directly.
     */
    public T getService() {

        return service;
    }
}
