package com.mivorio.dev137436.app252899;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's audio services: a bound client reaches the service through it.
 * @param <T> Service type.
 */
public class AudioBinder<T> extends Binder {
    /** Weak, so that a client still holding the binder does not keep a destroyed service. */
    public final WeakReference<T> service;

    public AudioBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
