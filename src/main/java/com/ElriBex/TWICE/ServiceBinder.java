/*
 * Generic so that a client casts the IBinder once and gets the concrete service type, as the test
 * does with AudioCacheService.
 */
package com.ElriBex.TWICE;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client, in the same process, the service itself.
 */
public class ServiceBinder<T extends Service>
	extends Binder
{
	private final T service;

	public ServiceBinder(T service)
		{ this.service = service; }

	public T getService()
		{ return service; }
}
