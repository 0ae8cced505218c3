/*
 * Wraps a stream and keeps a running total of the bytes delivered by its read methods, holding a
 * required listener and an expected length alongside. Skipping and marking throw, so every byte
 * that passes must come through read and be counted.
 */
package com.gallerex.messenger.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 * <p>
 * @see ProgressListener     
 */
public final class CountingInputStream extends FilterInputStream
{
	private ProgressListener listener;

	/**
	 * Running total; it grows by each successful read's count and never counts the -1 end marker.
	 */
	private int bytesRead;

    /**
     * Expected total as passed in; EntityReader supplies the resolved content length, which may be
     * negative when unknown.
     */
    private int length;

    public CountingInputStream(InputStream instream, ProgressListener listener, int length)
	{
		super(instream);

		bytesRead = 0;
		
		if (listener == null)
		{
			throw new IllegalArgumentException("null listener");
		}

		this.listener = listener;
        this.length = length;
	}

    public final int read() throws IOException
    {
        int value = super.read();

        if (value != -1)
        {
            // value is the byte read, not a count; one byte was read.
            addBytesRead(1);
        }

        return value;
    }

    public final int read(byte[] b) throws IOException
    {
        return this.read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException
    {
        int count = super.read(b, off, len);

        if (count != -1)
        {
            count = addBytesRead(count);
        }

        return count;
    }

    public final long skip(long unused)
    {
        throw new UnsupportedOperationException();
    }

    public final synchronized void mark(int readlimit)
    {
        throw new UnsupportedOperationException();
    }

    public final synchronized void reset()
    {
        throw new UnsupportedOperationException();
    }
    
    private int addBytesRead(int delta)
	{
		bytesRead += delta;
		
		// Returns delta unchanged so read can pass the count through.
		return delta;
	}
}
