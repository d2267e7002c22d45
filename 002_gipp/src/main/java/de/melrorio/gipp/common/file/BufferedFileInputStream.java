package de.melrorio.gipp.common.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Replacement for java.io.BufferedInputStream using a NIO ByteBuffer as buffer.
 */
public class BufferedFileInputStream extends InputStream {
    /**
     * 1048576 bytes is 1024 * 1024, one MiB.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1048576; // One mega-byte default buffer

    private final FileChannel channel;
    private final ByteBuffer buffer;

    public BufferedFileInputStream(final File file, int bufferSize) throws IOException {
        // A zero or negative size selects the default.
        if (bufferSize <= 0) {
            // Use a suitable default value
            buffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
        } else {
            // Trust the caller that this value is suitable...
            buffer = ByteBuffer.allocateDirect(bufferSize);
        }
        channel = new RandomAccessFile(file, "r").getChannel();

        // Start with an empty buffer so the first read fills it from the channel
        buffer.flip();
    }

    @Override
    public int read() throws IOException {
        // Masking with 0xFF maps bytes to 0..255, so a stored byte of -1 is returned as 255 and
        // only end of file yields -1.
        if (buffer.hasRemaining()) {
            return buffer.get() & 0xFF;
        } else {
            // Try to get new contents from file.
            buffer.clear();
            if (channel.read(buffer) == -1) {
                // We hit the end of this file!
                return -1;
            } else {
                buffer.flip();
                return buffer.get() & 0xFF;
            }
        }
    }

    @Override
    public void close() {
        // FileChannel is not Flushable, so this only closes the channel, and any IOException is
        // swallowed.
        FileUtils.flushClose(channel);
    }
}
