package com.zalnevio.laguchandranandni;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: it gives the client the service itself.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<T>(service);
	}
}
