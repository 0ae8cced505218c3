package com.gallerex.messenger.chat;

import com.gallerex.messenger.comm.RequestFactory;

/**
 * A client of the app's messages API: its senders build their signed requests with its factory.
 */
public abstract class ChatApiClient
{
	public final RequestFactory	requests;

	protected ChatApiClient(final RequestFactory requests)
	{
		this.requests = requests;
	}
}
