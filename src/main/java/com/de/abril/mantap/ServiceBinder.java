/*
 * Wraps a service object in an Android Binder; getService returns that same stored instance.
 */
package com.de.abril.mantap;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
