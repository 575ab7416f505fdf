package com.cyveto.mj.sdk.controller.emulator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads PhoneEvent messages from a byte channel, each framed by a 4-byte big-endian length.
 */
public class ProtoUtils {

    /**
     * Reads one framed message and parses it; the end of the stream throws IOException.
     */
    public static Protos.PhoneEvent readFromChannel(ReadableByteChannel channel) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(4);
        readFully(channel, header);
        // flip moves the position back to 0. getInt then reads big-endian, the ByteBuffer default.
        header.flip();
        // The length is used as read: a negative value makes allocate throw
        // IllegalArgumentException, and 0 yields a PhoneEvent with every field at its default.
        ByteBuffer body = ByteBuffer.allocate(header.getInt());
        readFully(channel, body);
        return Protos.PhoneEvent.parseFrom(body.array());
    }

    private static void readFully(ReadableByteChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // Only -1 ends the loop early; a read of 0 bytes just tries again.
            if (channel.read(buffer) < 0) {
                throw new IOException("end of stream");
            }
        }
    }
}
