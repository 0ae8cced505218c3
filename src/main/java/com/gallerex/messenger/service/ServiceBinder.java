package com.gallerex.messenger.service;

import android.os.Binder;

/**
 * Binder handed to clients bound to the service, giving them the service itself.
 */
public final class ServiceBinder extends Binder
{
	private final InviService	service;

	ServiceBinder(final InviService service)
	{
		this.service = service;
	}

	public InviService getService()
	{
		return service;
	}
}
