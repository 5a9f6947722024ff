/*
 * Holds the service weakly, so a client's service.get() returns null once the service has been
 * collected, and clients must check for that.
 */
package com.IxriVia.sansinternet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its in-process service. Weak, so a binder held by the
 * system does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

	public final WeakReference<T> service;

	public LocalBinder(T service) {
		this.service = new WeakReference<T>(service);
	}

}
