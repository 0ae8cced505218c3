package com.gallerex.messenger.service;

import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * The service's subscriber on the app's event bus: a message posted on the bus is sent.
 */
public final class BusListener
{
	private final InviService	service;

	BusListener(final InviService service)
	{
		this.service = service;
	}

	public void onEvent(final MessageDescriptor message)
	{
		service.sendMessage(message);
	}
}
