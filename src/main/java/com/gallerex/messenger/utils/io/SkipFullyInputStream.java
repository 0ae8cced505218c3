/*
 * Makes skip keep trying until n bytes are passed or the stream ends, because the wrapped stream's
 * skip may advance fewer bytes than asked.
 */
package com.gallerex.messenger.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SkipFullyInputStream extends FilterInputStream
{
    public SkipFullyInputStream(InputStream stream)
    {
        super(stream);
    }

    @Override
    public final long skip(long n) throws IOException
    {
        long read = 0;
        long readCount = 0;

        while (read < n)
        {
            readCount = in.skip(n - read);

            // A zero skip is ambiguous, so one byte is read: -1 means end of stream and the
            // shorter total is returned, otherwise that byte counts as skipped.
            if (readCount == 0)
            {
                if (read() < 0)
                {
                    break;
                }

                readCount = 1;
            }

            read += readCount;
        }

        return read;
    }
}
