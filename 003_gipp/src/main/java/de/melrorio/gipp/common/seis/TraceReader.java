package de.melrorio.gipp.common.seis;

import java.io.Closeable;
import java.io.IOException;

/**
 * A source of samples that delivers a trace chunk by chunk.
 */
public abstract class TraceReader implements Closeable {

    /**
     * Reads the next chunk of samples.
     *
     * @return the samples read, or <code>null</code> if there are no more samples
     * @throws IOException if an I/O error occurred
     */
    public abstract UnevenlySpacedTimeSeries read() throws IOException;

    /**
     * Releases the source of the samples.
     *
     * @throws IOException if an I/O error occurred
     */
    @Override
    public abstract void close() throws IOException;
}
