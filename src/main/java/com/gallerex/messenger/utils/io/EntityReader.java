/*
 * Reads an HTTP entity's whole body into a byte array, through a CountingInputStream when a
 * listener is given, and closes the content stream once it has been obtained.
 */
package com.gallerex.messenger.utils.io;

import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.util.ByteArrayBuffer;

public final class EntityReader
{
	@SneakyThrows
	public static byte[] readEntity(HttpEntity entity, ProgressListener listener, int contentLength)
	{
		if (entity == null)
		{
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();

		if (instream == null)
		{
			return null;
		}

		try
		{
			// A contentLength of 0 means the length is taken from the entity, which HttpEntity
			// reports as negative when unknown.
			if (contentLength == 0)
			{
				long entityLength = entity.getContentLength();

				if (entityLength > Integer.MAX_VALUE)
				{
					throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
				}

				contentLength = (int) entityLength;
			}

			if (listener != null)
			{
				instream = new CountingInputStream(instream, listener, contentLength);
			}

			// This is only an initial capacity, since ByteArrayBuffer grows as needed. A length of
			// 0 or below falls back to 16384 bytes, while a declared 5000 starts at 5000.
			int length = contentLength > 0 ? contentLength : 16384;

			ByteArrayBuffer buffer = new ByteArrayBuffer(length);
			byte[] chunk = new byte[16384];
			
			int count;

			while ((count = instream.read(chunk)) != -1)
			{
				buffer.append(chunk, 0, count);
			}

			return buffer.toByteArray();
		}
		finally
		{
			instream.close();
		}
	}
}
