package com.lordalio.djgoyang2jariremixoffline;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to clients bound in this process; gives back the service itself.
 */
public class LocalBinder<S extends Service> extends Binder
{
    private final S service;

    public LocalBinder(S service)
    {
        this.service = service;
    }

    public S getService()
    {
        return service;
    }
}
