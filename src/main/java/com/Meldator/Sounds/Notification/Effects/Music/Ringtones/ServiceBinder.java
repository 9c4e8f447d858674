/*
 * Wraps a service in a Binder, so a caller bound in the same process gets the service object
 * itself from getService.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns: it hands the service itself to the bound caller.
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
