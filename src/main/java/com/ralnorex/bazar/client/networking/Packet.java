/*
 * Base for wire messages: each frame is an unsigned 16-bit id followed by a body that the subclass
 * writes in send and reads back in get. read maps the id through PacketsEnumerator and throws
 * IOException for an unknown id.
 */
package com.ralnorex.bazar.client.networking;

import java.io.IOException;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract class Packet {
    public abstract short getId();
    public abstract void send(ChannelBuffer out);
    public abstract void get(ChannelBuffer in);

    public static Packet read(ChannelBuffer buffer) throws IOException {
        System.out.println("Packet.read");
        int messageId = buffer.readUnsignedShort();
        Packet message = PacketsEnumerator.getPacket(messageId);
        if (message == null) {
            throw new IOException("Bad packet ID: " + messageId);
        }
        else {
            message.get(buffer);
        }
        return message;
    }

    public static void write(Packet message, ChannelBuffer buffer) {
        // writeChar writes two bytes, which mirrors readUnsignedShort in read.
        buffer.writeChar(message.getId());
        message.send(buffer);
    }
}
