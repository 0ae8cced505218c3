package com.gallerex.messenger.utils.io;

/**
 * <p>
 * 
 * Listener for IO operation progress.
 * <p>
 * @see com.gallerex.messenger.utils.io.CountingInputStream
 * @see com.gallerex.messenger.utils.io.EntityReader
 */
public interface ProgressListener
{
}
