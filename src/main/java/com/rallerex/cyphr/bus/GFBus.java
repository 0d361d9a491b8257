package com.rallerex.cyphr.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's event bus: register and post from any thread, events reach subscribers on the main thread.
 */
public class GFBus extends Bus {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GFBus() {
        super(ThreadEnforcer.ANY);
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    GFBus.super.post(event);
                }
            });
        }
    }
}
