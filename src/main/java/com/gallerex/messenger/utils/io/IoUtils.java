/*
 * Stream helpers: copy pumps one stream into another in 32 KB buffered chunks, and readToString
 * decodes a whole stream as UTF-8 text.
 */
package com.gallerex.messenger.utils.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import lombok.SneakyThrows;

import org.apache.http.util.CharArrayBuffer;

public final class IoUtils
{
	public static void copy(InputStream in, OutputStream out) throws IOException 
	{
		in = new BufferedInputStream(in);
		out = new BufferedOutputStream(out);
		
		try
		{
			byte[] buffer = new byte[32768];
			int count;

			while((count = in.read(buffer)) != -1) 
			{
				out.write(buffer, 0, count);
			}
			
			out.flush();
		} 
		finally
		{
			// Closing the buffered wrapper also closes the caller's output stream; the input is
			// not closed here, so the caller still owns it.
			out.close();
		}
	}
	
    /**
     * SneakyThrows lets the IOException from reading escape undeclared, and the stream is closed
     * in the finally whether or not decoding succeeds.
     */
    @SneakyThrows
    public static String readToString(InputStream input)
    {
    	if (input == null)
    	{
    		throw new IllegalArgumentException("null input stream");
    	}

        try
        {
        	Reader reader = new InputStreamReader(input, "UTF-8"); 
            CharArrayBuffer buffer = new CharArrayBuffer(4096);
            int length;
            char[] chunk = new char[4096];

            while ((length = reader.read(chunk)) != -1)
            {
                buffer.append(chunk, 0, length);
            }
            return buffer.toString();
        }
        finally
        {
           input.close();
        }
    }
}
