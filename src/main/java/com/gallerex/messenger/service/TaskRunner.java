package com.gallerex.messenger.service;

/**
 * What the service's background tasks run with: the service they work for.
 */
public final class TaskRunner
{
	public final InviService	service;

	TaskRunner(final InviService service)
	{
		this.service = service;
	}
}
