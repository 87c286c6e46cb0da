/*
 * Makes each read fill the caller's buffer completely by looping over the underlying channel, and
 * throws an unchecked BufferUnderflowException if the channel ends first; only a fully filled
 * buffer is then handed to the registered consumers.
 */
package org.jalrenor.metadata.extractor;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

import org.freecompany.redline.ChannelWrapper;
import org.freecompany.redline.ReadableChannelWrapper;

/**
 * ReadableChannelWrapper that fills the whole buffer and throws BufferUnderflowException
 * when the channel ends before that.
 */
public class SafeReadableChannelWrapper extends ReadableChannelWrapper {
    SafeReadableChannelWrapper(ReadableByteChannel channel) {
        super(channel);
    }

    public int read(ByteBuffer buffer) throws IOException {
        int total = 0;

        while (buffer.hasRemaining()) {
            int read;

            if((read = channel.read(buffer)) == -1) {
                throw new BufferUnderflowException();
            }

            total += read;
        }

        for(ChannelWrapper.Consumer consumer : consumers.values()) {
            // Each consumer gets a flipped duplicate, so it sees the filled bytes while the
            // caller's buffer keeps its own position and limit.
            consumer.consume(buffer.duplicate().flip());
        }

        // The sum of the partial reads, which equals the space the buffer had remaining on entry.
        return total;
    }
}
