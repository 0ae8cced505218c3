package com.gallerex.messenger.chat.transport;

import android.content.Context;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.chat.ChatApiClient;
import com.gallerex.messenger.comm.RequestFactory;

/**
 * Base of a dispatcher of the chat message flow: an API client bound to the context it runs in.
 */
public abstract class BaseDispatcher extends ChatApiClient
{
	protected final Context			context;

	/** The same request factory as requests, under the name the drivers use. */
	public final RequestFactory	apiClient;

	protected BaseDispatcher(final Context context)
	{
		super(InviApplication.getInstance().requestFactory);
		this.context = context;
		this.apiClient = requests;
	}
}
